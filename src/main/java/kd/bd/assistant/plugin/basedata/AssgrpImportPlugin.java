/*
 * Adjusts accounting dimension rows during import. Before import it registers a builder for the
 * assistanttype field with the import helper. After each row is imported, it fills derived model
 * fields from the value type. Types "1" and "2" get a display style in disprops, type "3" gets a
 * varchar data type description, and type "2" also gets a fixed value source.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.assistant.plugin.basedata.importexport.GLImportHelper;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.ObjectUtils;

/**
 * <p>
 * 核算维度导入插件
 * </p>
 *
 **/
public class AssgrpImportPlugin extends AbstractFormPlugin {
    /**
     * 值类型字段
     */
    public static final String Key_ValueType = "valuetype";
    /**
     * 表单字段disprops
     */
    private static final String DISPROPS = "disprops";
    /**
     * 表单字段assistanttype
     */
    private static final String KEY_ASSISTANTTYPE = "assistanttype";

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // The builder is registered with the helper before build is called for the same key.
        GLImportHelper importHelper = new GLImportHelper(this);
        importHelper.registerBuilder(KEY_ASSISTANTTYPE);
        importHelper.build(e, KEY_ASSISTANTTYPE);
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        String valueType = (String)this.getModel().getValue(Key_ValueType);
        Boolean isAssistantDetail = "2".equals(valueType);
        if ("1".equals(valueType) || Boolean.TRUE.equals(isAssistantDetail)) {
            // 前端界面的输入,给模型字段赋值
            String disStr = (String)this.getModel().getValue(DISPROPS);
            // The style is parsed from the current disprops string; only its display property is
            // replaced before it is written back.
            FlexProperty.DisplayStyle style = new FlexProperty().new DisplayStyle(disStr);
            Object dispValObj = this.getModel().getValue("displayproperty");
            Object importData = e.getSourceData();
            if (ObjectUtils.isNotEmpty(importData)) {
                Map<String, Object> importDataMap = (Map<String, Object>)importData;
                // Value type "2" requires a display property in the source row. A row without one
                // is cancelled with a message, and nothing else is set for it.
                if (isAssistantDetail && ObjectUtils.isEmpty(importDataMap.get("displayproperty"))) {
                    e.setCancel(true);
                    List<String> errorInfos = new ArrayList<>(8);
                    errorInfos
                            .add(ResManager.loadKDString("请填写“显示属性”。", "AssgrpImportPlugin_0", "bd-assistant-opplugin"));
                    // The error is placed against the source row number minus 4, in column 0.
                    e.setCancelMessages((int)importDataMap.get("rowNum") - 4, 0, errorInfos);
                    return;
                }
            }
            // Uses the model's displayproperty value when set, and otherwise falls back to Name.
            if (null != dispValObj) {
                style.setDisplayProperty(FlexProperty.DisplayProperty.forValue((String)dispValObj));
            } else {
                style.setDisplayProperty(FlexProperty.DisplayProperty.Name);
            }
            this.getModel().setValue(DISPROPS, style.toString());
        }
        if ("3".equals(valueType)) {
            Map<String, Object> dataTypeVal = new HashMap<>();
            dataTypeVal.put("type", "varchar");
            Object val = this.getModel().getValue("datamaxlen");
            if (null != val) {
                dataTypeVal.put("length", val);
            }
            // Stores the data type as JSON, e.g. a datamaxlen of 50 yields type "varchar" with
            // length 50. Without a max length, only the type is written.
            this.getModel().setValue("manuallydatatype", SerializationUtils.toJsonString(dataTypeVal));
        }
        if ("2".equals(valueType)) {
            this.getModel().setValue("valuesource", "bos_assistantdata_detail");
        }

    }

}
