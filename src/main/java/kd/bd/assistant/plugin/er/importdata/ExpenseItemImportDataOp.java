/*
 * Checks and completes each expense item row of a batch import before it is saved, and drops rows
 * that fail. For a dotted number such as "6601.01.03", the parent is taken to be "6601.01". A
 * supplied parent must match that prefix, or one is added if absent. The parent is then looked up
 * for the creating org to set the row's level and parent id. Each semicolon-separated bill type
 * name must exist.
 */
package kd.bd.assistant.plugin.er.importdata;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class ExpenseItemImportDataOp extends BatchImportPlugin {

    private static String REG = ";";

    /**
     * Inside beforeSave the ImportLogger parameter of the same name shadows this field, so row
     * failures go to the import log and only beforeImportOp writes here.
     */
    private static final Log logger = LogFactory.getLog(ExpenseItemImportDataOp.class);

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        Iterator<ImportBillData> it = billdatas.iterator();
        while (it.hasNext()) {
            ImportBillData rowdata = it.next();
            JSONObject data = rowdata.getData();
            List<ImportLogger.ImportLog> logs = beforeImportOp(data, this.ctx.getOption());
            // One message fails the whole row. The row is logged at its start index and removed
            // through the iterator, which keeps the loop valid while the list shrinks.
            if (logs.size() > 0) {
                logger.logAll(rowdata.getStartIndex(), logs).fail();
                it.remove();
            }
        }
    }

    private List<ImportLogger.ImportLog> beforeImportOp(JSONObject data, Map<String, Object> option) {
        List<ImportLogger.ImportLog> importlogs = new ArrayList<>();
        String relbilltype = ObjectUtils.defaultIfNull(data.get("relbilltype"), "").toString();
        String itemNumber = data.getString("number");
        // String.split drops trailing empty parts, so "6601." yields one part and is treated as a
        // top-level item with level 1.
        String[] numberArr = itemNumber.split("\\.");
        JSONObject parent = (JSONObject)data.get("parent");
        if (numberArr.length > 1) {
            // 上级编码取最后一个"."之前的部分
            String prefixNumber = itemNumber.substring(0, itemNumber.lastIndexOf("."));
            if (parent != null) {
                String parentNumber = (String)parent.get("number");
                if (!StringUtils.equals(prefixNumber, parentNumber)) {
                    importlogs.add(new ImportLogger.ImportLog(String.format("\"%s\"的编码层次和上级编码\"%s\"不一致;", itemNumber, parentNumber)));
                }
            } else {
                // With no parent in the row, a parent reference by number is built from the
                // prefix.
                JSONObject jsonParent = new JSONObject();
                jsonParent.put("importprop", "number");
                jsonParent.put("number", prefixNumber);
                data.put("parent", jsonParent);
            }
            String createOrgNumber = data.getJSONObject("createorg").getString("number");
            List<Object> createOrgIds = QueryServiceHelper.queryPrimaryKeys("bos_org", new QFilter[] { new QFilter("number", "=", createOrgNumber) }, null, -1);
            if (createOrgIds.size() == 0) {
                importlogs.add(new ImportLogger.ImportLog(String.format("编码为\"%s的创建组织不存在。", createOrgNumber)));
                // An unknown creating org ends the checks at once, so this row's bill type names
                // are not checked.
                return importlogs;
            }
            QFilter qFilter = new QFilter("number", "=", prefixNumber);
            // Only the first org with that number is used. The parent search is narrowed by the
            // filter BaseDataServiceHelper builds for er_expenseitemedit and that org.
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_expenseitemedit", (Long)createOrgIds.get(0));
            QFilter totalFilter = qFilter.and(baseDataFilter);
            logger.info("ExpenseItemImportDataOp>>>:" + totalFilter.toString());
            DynamicObjectCollection expenseItems = QueryServiceHelper.query("er_expenseitemedit", "id,number,level", new QFilter[] { totalFilter });
            // Duplicates add an error but do not stop the method. The first match still sets level
            // and parent, though the row is dropped anyway because a message was logged.
            if (expenseItems.size() > 1) {
                importlogs.add(new ImportLogger.ImportLog(String.format("上级费用项目编码\"%s\"在系统中重复，暂不支持引入;", prefixNumber)));
            }
            Optional<DynamicObject> firstExpItemOptional = expenseItems.stream().findFirst();
            if (!firstExpItemOptional.isPresent()) {
                importlogs.add(new ImportLogger.ImportLog(String.format("未找到上级费用项目\"%s\";", prefixNumber)));
            }
            firstExpItemOptional.ifPresent(parentExp -> {
                // The level is one below the parent's, e.g. a parent at level 2 gives 3. The
                // parent reference, whether supplied or built above, is switched to import by id.
                data.put("level", parentExp.getInt("level") + 1);
                JSONObject parentJson = data.getJSONObject("parent");
                parentJson.put("importprop", "id");
                parentJson.put("id", parentExp.getLong("id"));
            });
        } else {
            data.put("level", 1);
        }
        if (StringUtils.isNotBlank(relbilltype)) {
            String[] billtypes = relbilltype.split(REG);
            Map<String, Object> billtypeMap = getBillTypeMap();
            // Names are matched against er_billtype names, not numbers, and each unknown name adds
            // its own message.
            for (String billtype : billtypes) {
                if (billtypeMap.get(billtype) == null)
                    importlogs.add(new ImportLogger.ImportLog(String.format("未找到单据类型\"%s\";", billtype)));
            }
        }
        return importlogs;
    }

    /**
     * Maps cached er_billtype names with a non-null value to their primary keys; a later row with
     * a duplicate name overwrites the earlier one.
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
