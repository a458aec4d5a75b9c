package kd.bd.assistant.er.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 报销级别设置与岗位关系表: the user's reimbursement level per company, in er_reimbursesettingrel
 * (user, company, reimburselevel).
 */
public class ErReimburseSettingUtil {

    private static final String RELATION = "er_reimbursesettingrel";

    /**
     * Replaces the user's relation rows with one row per company of the entries (company,
     * entryreimburselevel). Companies are told apart by number, since saved entries and newly built
     * ones may hold different objects for the same company; a later entry replaces an earlier one.
     */
    public static void updateRelation(Long userId, DynamicObjectCollection entries) {
        Map<String, DynamicObject> entryByCompany = new LinkedHashMap<>();
        for (DynamicObject entry : entries) {
            DynamicObject company = entry.getDynamicObject("company");
            if (company != null) {
                entryByCompany.put(company.getString("number"), entry);
            }
        }
        DeleteServiceHelper.delete(RELATION, new QFilter[] {new QFilter("user", "=", userId)});
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        List<DynamicObject> relations = new ArrayList<>();
        for (DynamicObject entry : entryByCompany.values()) {
            DynamicObject relation = BusinessDataServiceHelper.newDynamicObject(RELATION);
            relation.set("user", user);
            relation.set("company", entry.getDynamicObject("company"));
            relation.set("reimburselevel", entry.getDynamicObject("entryreimburselevel"));
            relations.add(relation);
        }
        SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
    }
}
