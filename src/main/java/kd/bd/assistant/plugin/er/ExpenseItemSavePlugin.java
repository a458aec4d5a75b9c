/*
 * After an expense item save commits, rebuilds the links between expense items and bill types, but
 * only for saves that come from a data import. Saved ids are reloaded with their relbilltype text,
 * and items are grouped by that exact text. For each group the names are resolved to bill type
 * keys and passed to ExpenseItemUtils.saveRelation; in override imports the group's existing
 * er_expenseitembill rows are deleted first.
 */
package kd.bd.assistant.plugin.er;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.assistant.plugin.util.ExpenseItemUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class ExpenseItemSavePlugin extends AbstractOperationServicePlugIn {

    private static String REG = ";";

    private static Log log = LogFactory.getLog(ExpenseItemSavePlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> list = e.getFieldKeys();
        list.add("id");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        OperateOption option = getOption();
        StringBuilder stringBuilder = new StringBuilder();
        // Every option variable is logged as [key:...-value:...], so the import flags that reached
        // this operation appear in the log.
        option.getVariables().forEach((key, value) -> {
            stringBuilder.append("[key:").append(key).append("-value:").append(value).append("]");
        });
        log.info("ExpenseItemSavePlugin>>>endOperationTransaction:" + stringBuilder.toString());
        String isImport = (String)option.getVariables().get("importtag_of_datasource");
        // 仅在引入时保存费用项目与单据类型的关联关系
        if (isImport == null || isImport.isEmpty() || !isImport.equals("true")) {
            return;
        }
        List<Long> list = Arrays.stream(e.getDataEntities()).map(bill -> bill.getLong("id")).collect(Collectors.toList());
        ArrayListMultimap<String, Object> arrayListMultimap = ArrayListMultimap.create();
        DynamicObject[] expenseItems = BusinessDataServiceHelper.load("er_expenseitemedit", "id,relbilltype", new QFilter[] { new QFilter("id", "in", list) });
        if (expenseItems.length <= 0) {
            return;
        }
        // Items with a blank relbilltype are left out of the multimap. They get no new relation
        // rows and, in override imports, keep their old ones.
        for (DynamicObject expenseItem : expenseItems) {
            String relBillType = expenseItem.getString("relbilltype");
            if (StringUtils.isNotBlank(relBillType))
                arrayListMultimap.put(relBillType, expenseItem.getPkValue());
        }
        // Keys are the whole relbilltype text, so items with "A;B" and items with "B;A" form two
        // groups, and each group makes its own saveRelation call.
        Iterator<String> iterator = arrayListMultimap.keySet().iterator();
        while (iterator.hasNext()) {
            String relBillType = iterator.next();
            Collection<Object> expenseItemPks = arrayListMultimap.get(relBillType);
            String importtype = (String)option.getVariableValue("importtype");
            // In override mode the group's existing relation rows are deleted before the new ones
            // are saved, so the imported list replaces them rather than adding to them.
            if ("override".equals(importtype)) {
                DynamicObjectCollection expenseItemBill = QueryServiceHelper.query("er_expenseitembill", "id", new QFilter[] { new QFilter("expenseitem.id", "in", expenseItemPks.toArray()) });
                Set<Object> expenseItemBillPKs = expenseItemBill.stream().map(v -> v.get("id")).collect(Collectors.toSet());
                DeleteServiceHelper.delete("er_expenseitembill", new QFilter[] { new QFilter("id", "in", expenseItemBillPKs) });
            }
            ExpenseItemUtils.saveRelation(expenseItemPks.toArray(), getBillTypePks(relBillType));
        }
    }

    /**
     * Splits the text on ";" and maps each name to its bill type key in order, e.g. "Travel;Meal"
     * gives a two-element array. A name with no match leaves null at its position.
     */
    private Object[] getBillTypePks(String relBillType) {
        Map<String, Object> billtypeMap = getBillTypeMap();
        String[] split = relBillType.split(REG);
        Object[] billtypePks = new Object[split.length];
        for (int i = 0; i < split.length; i++) {
            billtypePks[i] = billtypeMap.get(split[i]);
        }
        return billtypePks;
    }

    /**
     * Builds a name-to-primary-key map from cached er_billtype rows that have a non-null name.
     * Names, not numbers, are the keys, and when two rows share a name the one put last wins. The
     * map is rebuilt on every call, once per group.
     */
    private Map<String, Object> getBillTypeMap() {
        Map<String, Object> billtypeMap = Maps.newHashMapWithExpectedSize(16);
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("er_billtype", "name,number", new QFilter[] { QFilter.isNotNull("name") });
        Iterator<Map.Entry<Object, DynamicObject>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            DynamicObject billtype = iterator.next().getValue();
            billtypeMap.put(billtype.getString("name"), billtype.getPkValue());
        }
        return billtypeMap;
    }
}
