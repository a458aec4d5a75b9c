// Stand-in for the host platform's class: the org tree, read from entity bos_org (field parent
// for the superior org, iscompany for companies). One tree serves every view.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    public static Map<String, Object> getCompanyfromOrg(Object orgId) {
        Map<String, Object> company = new HashMap<>();
        for (DynamicObject org = ORM.get("bos_org", orgId); org != null; org = org.getDynamicObject("parent")) {
            if (org.getBoolean("iscompany")) {
                company.put("id", org.getPkValue());
                company.put("number", org.getString("number"));
                company.put("name", org.getString("name"));
                break;
            }
        }
        return company;
    }

    public static List<Long> getAllSuperiorOrgs(String viewType, Long orgId) {
        List<Long> superiors = new ArrayList<>();
        DynamicObject org = ORM.get("bos_org", orgId);
        for (long parent = org == null ? 0L : org.getLong("parent_id"); parent != 0L; ) {
            superiors.add(parent);
            DynamicObject next = ORM.get("bos_org", parent);
            parent = next == null ? 0L : next.getLong("parent_id");
        }
        return superiors;
    }

    public static List<Long> getAllSubordinateOrgs(String viewType, List<Long> orgIds, boolean includeSelf) {
        List<Long> result = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", null)) {
            long id = org.getLong("id");
            List<Long> chain = getAllSuperiorOrgs(viewType, id);
            if (orgIds.stream().anyMatch(chain::contains) || includeSelf && orgIds.contains(id)) {
                result.add(id);
            }
        }
        return result;
    }
}
