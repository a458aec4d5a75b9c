/*
 * Finds the materials that have a nonzero balance in cal_balance. It runs one query across all
 * orgs for the public materials and one query per org for the private ones. A row counts when any
 * of its begin or period quantity or amount fields is nonzero. The set mixes two key shapes, a
 * Long material id for public materials and an "orgId#materialId" string for private ones, so a
 * caller must look up each kind by its own shape.
 */
package kd.bd.assistant.cal;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核算余额校验：物料在核算余额（cal_balance）中期初或本期的数量、金额不为零，即有期初数据或者当期已发生业务
 */
public class CalBalanceValidator {

    private static final String BALANCE_ENTITY = "cal_balance";

    private static final String BALANCE_FIELDS = "material,org,beginqty,beginamount,periodqty,periodamount";

    /**
     * 获取存在期初数据或者当期发生业务的物料
     *
     * @param pubMaterialIds 公共物料ID：任一组织有余额即返回物料ID
     * @param privateOrg2MaterialIds 专用物料按组织进行分组：该组织有余额才返回"组织ID#物料ID"
     */
    public static Set<Object> getNotZeroBalMaterial(Set<Long> pubMaterialIds, Map<Long, Set<Long>> privateOrg2MaterialIds) {
        Set<Object> result = new HashSet<>(16);
        // An empty public set skips its query, but the private map is still processed.
        if (!pubMaterialIds.isEmpty()) {
            for (DynamicObject bal : QueryServiceHelper.query(BALANCE_ENTITY, BALANCE_FIELDS,
                    new QFilter("material", "in", pubMaterialIds).toArray())) {
                if (isNotZero(bal)) {
                    // Several rows of the same material, for example one per org, collapse into
                    // one Long in the set.
                    result.add(bal.getLong("material"));
                }
            }
        }
        for (Map.Entry<Long, Set<Long>> entry : privateOrg2MaterialIds.entrySet()) {
            // For org 100 with materials {7, 8} and a nonzero row only for 8, this adds "100#8".
            QFilter filter = new QFilter("org", "=", entry.getKey()).and("material", "in", entry.getValue());
            for (DynamicObject bal : QueryServiceHelper.query(BALANCE_ENTITY, BALANCE_FIELDS, filter.toArray())) {
                if (isNotZero(bal)) {
                    result.add(entry.getKey() + "#" + bal.getLong("material"));
                }
            }
        }
        return result;
    }

    /**
     * signum ignores scale, so 0.00 counts as zero here; BigDecimal.equals(ZERO) would treat it as
     * different.
     */
    private static boolean isNotZero(DynamicObject bal) {
        return bal.getBigDecimal("beginqty").signum() != 0 || bal.getBigDecimal("beginamount").signum() != 0
                || bal.getBigDecimal("periodqty").signum() != 0 || bal.getBigDecimal("periodamount").signum() != 0;
    }
}
