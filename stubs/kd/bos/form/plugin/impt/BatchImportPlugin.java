// Stand-in for the host platform's class: the base of import plug-ins, and the host's import
// entry (run). The rows come from the caller as JSON objects; no sheet is read here.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class BatchImportPlugin {

    protected ImportContext ctx;

    /**
     * The host's import entry: the rows belong to the first url (or to "" without one). It runs
     * the registered import plug-in's resolveExcel, then beforeSave and save for each url.
     */
    public static ImportContext run(String entity, Map<String, Object> option, List<String> urls, List<JSONObject> rows) {
        BatchImportPlugin plugin = new BatchImportPlugin();
        for (Object p : OperationServiceHelper.createPlugins(entity, "import")) {
            if (p instanceof BatchImportPlugin) {
                plugin = (BatchImportPlugin) p;
            }
        }
        plugin.ctx = new ImportContext(entity, option, urls);
        String url = urls.isEmpty() ? "" : urls.get(0);
        for (int i = 0; i < rows.size(); i++) {
            plugin.ctx.addBillData(url, new ImportBillData(rows.get(i), i + 4, i + 4));
        }
        plugin.resolveExcel();
        for (Map.Entry<String, List<ImportBillData>> file : plugin.ctx.billData.entrySet()) {
            ImportLogger logger = plugin.ctx.getLogger(file.getKey());
            plugin.beforeSave(file.getValue(), logger);
            if (!file.getValue().isEmpty()) {
                plugin.save(file.getValue(), logger);
            }
        }
        return plugin.ctx;
    }

    protected void resolveExcel() {
    }

    public List<ComboItem> getOverrideFieldsConfig() {
        Set<String> keys = new LinkedHashSet<>();
        ctx.billData.values().forEach(rows -> rows.forEach(row -> keys.addAll(row.getData().keySet())));
        List<ComboItem> items = new ArrayList<>();
        keys.forEach(k -> items.add(new ComboItem(k)));
        return items;
    }

    /** Runs the registered form plug-in's import events on each row; a cancelled row fails and is removed. */
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        Iterator<ImportBillData> it = billdatas.iterator();
        while (it.hasNext()) {
            ImportBillData row = it.next();
            Map<String, Object> source = new LinkedHashMap<>(row.getData());
            source.put("rowNum", row.getStartIndex());
            for (Object p : OperationServiceHelper.createPlugins(ctx.entity, "import")) {
                if (p instanceof AbstractFormPlugin) {
                    AbstractFormPlugin form = (AbstractFormPlugin) p;
                    form.setModel(row.getData());
                    form.beforeImportData(new BeforeImportDataEventArgs(source));
                    ImportDataEventArgs e = new ImportDataEventArgs(source);
                    form.afterImportData(e);
                    if (e.isCancel()) {
                        logger.log(e.getCancelRow(), String.join(";", e.getCancelMessages())).fail();
                        it.remove();
                        break;
                    }
                }
            }
        }
    }

    /** Turns the rows into records and saves them through the entity's save operation. */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        DynamicObject[] objs = new DynamicObject[rowdatas.size()];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = new DynamicObject(EntityMetadataCache.getDataEntityType(ctx.entity));
            fill(objs[i], rowdatas.get(i).getData());
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("importtype", String.valueOf(ctx.option.get("importtype")));
        option.setVariableValue("importtag_of_datasource", "true");
        OperationResult result = OperationServiceHelper.executeOperate("save", ctx.entity, objs, option);
        for (OperateErrorInfo error : result.getAllErrorOrValidateInfo()) {
            for (int i = 0; i < objs.length; i++) {
                if (objs[i] == error.getDataEntity()) {
                    logger.log(rowdatas.get(i).getStartIndex(), error.getMessage()).fail();
                }
            }
        }
        return new ApiResult(result.getAllErrorOrValidateInfo().isEmpty());
    }

    private static void fill(DynamicObject obj, JSONObject json) {
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONObject) {
                DynamicObject ref = new DynamicObject(new DynamicObjectType(e.getKey()));
                fill(ref, (JSONObject) v);
                v = ref;
            } else if (v instanceof JSONArray) {
                DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(e.getKey()));
                for (Object item : (JSONArray) v) {
                    fill(rows.addNew(), (JSONObject) item);
                }
                v = rows;
            }
            obj.set(e.getKey(), v);
        }
    }

    /** The import's context: its option, files, records and loggers. */
    public static class ImportContext {

        private final String entity;

        private final Map<String, Object> option;

        private final List<String> urls;

        private final Map<String, List<ImportBillData>> billData = new LinkedHashMap<>();

        private final Map<String, ImportLogger> loggers = new LinkedHashMap<>();

        ImportContext(String entity, Map<String, Object> option, List<String> urls) {
            this.entity = entity;
            this.option = option;
            this.urls = urls;
        }

        public Map<String, Object> getOption() {
            return option;
        }

        public List<String> getAllUrls() {
            return urls;
        }

        public ImportLogger getLogger(String url) {
            return loggers.computeIfAbsent(url, u -> new ImportLogger());
        }

        public void addBillData(String url, ImportBillData data) {
            billData.computeIfAbsent(url, u -> new ArrayList<>()).add(data);
        }
    }
}
