package kd.bd.assistant.plugin.basedata.importexport;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 导入辅助：把按编码填写的列在导入前转成它指向的辅助资料类别。
 */
public class GLImportHelper {
    /**
     * 辅助资料类别
     */
    private static final String ASSISTANT_DATA_GROUP = "bos_assistantdatagroup";

    private final AbstractFormPlugin plugin;

    private final Set<String> keys = new HashSet<>();

    public GLImportHelper(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    public void registerBuilder(String key) {
        keys.add(key);
    }

    /**
     * The row gives the column by number, as a plain text or as {"number": ...}. When a stored
     * record has that number, the model's value becomes that record; otherwise it stays as given.
     */
    public void build(BeforeImportDataEventArgs e, String key) {
        if (!keys.contains(key)) {
            return;
        }
        Object value = e.getSourceData().get(key);
        Object number = value instanceof Map ? ((Map<?, ?>) value).get("number") : value;
        if (number == null || number.toString().isEmpty()) {
            return;
        }
        DynamicObject record = BusinessDataServiceHelper.loadSingle(ASSISTANT_DATA_GROUP, "id,number,name",
                new QFilter("number", "=", number.toString()).toArray());
        if (record != null) {
            plugin.getModel().setValue(key, record);
        }
    }
}
