package kd.bd.assistant.plugin.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Links expense items to bill types through er_expenseitembill rows.
 */
public class ExpenseItemUtils {

    /**
     * Saves one er_expenseitembill row (expenseitem, billtype) per item and bill type. A null bill
     * type key, left by a name that matched nothing, and a pair already stored are skipped.
     */
    public static void saveRelation(Object[] expenseItemPks, Object[] billTypePks) {
        DynamicObject[] expenseItems = BusinessDataServiceHelper.load(expenseItemPks, EntityMetadataCache.getDataEntityType("er_expenseitemedit"));
        Object[] pks = Arrays.stream(billTypePks).filter(Objects::nonNull).toArray();
        DynamicObject[] billTypes = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType("er_billtype"));
        List<DynamicObject> relations = new ArrayList<>();
        for (DynamicObject expenseItem : expenseItems) {
            for (DynamicObject billType : billTypes) {
                QFilter[] pair = {new QFilter("expenseitem", "=", expenseItem.getPkValue()), new QFilter("billtype", "=", billType.getPkValue())};
                if (QueryServiceHelper.exists("er_expenseitembill", pair)) {
                    continue;
                }
                DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("er_expenseitembill");
                relation.set("expenseitem", expenseItem);
                relation.set("billtype", billType);
                relations.add(relation);
            }
        }
        SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
    }
}
