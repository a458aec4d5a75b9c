package kd.bd.assistant.plugin.bom;

import java.util.Map;

import kd.bd.assistant.plugin.constant.BomVersionImportConst;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * BOM版本引入界面插件
 */
public class BomVersionImportPlugin extends AbstractFormPlugin {

	/**
	 * Sets the row's rule and version to the stored rule and its entry row, found through the maps
	 * that BomVersionImportOp fills: the rule by "number_number", else "name_name"; the entry by
	 * "number:version", else "name:version". A row found in neither is left as it came.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		Map<String, Object> rule = (Map<String, Object>) e.getSourceData().get("bomversionrule");
		Map<String, Object> version = (Map<String, Object>) e.getSourceData().get("versionname");
		if (rule == null || version == null) {
			return;
		}
		Object number = rule.get("number");
		Object name = rule.get("name");
		DynamicObject ruleRow = BomVersionImportConst.bomVersionRuleIDMap.get(number + "_number");
		if (ruleRow == null) {
			ruleRow = BomVersionImportConst.bomVersionRuleIDMap.get(name + "_name");
		}
		Long entryId = BomVersionImportConst.bomVersionIDMap.get(number + ":" + version.get("version"));
		if (entryId == null) {
			entryId = BomVersionImportConst.bomVersionIDMap.get(name + ":" + version.get("version"));
		}
		if (ruleRow == null || entryId == null) {
			return;
		}
		DynamicObject storedRule = BusinessDataServiceHelper.loadSingle(ruleRow.get("id"), "bd_bomversionrule_new");
		for (DynamicObject entry : storedRule.getDynamicObjectCollection("entryentity")) {
			if (entryId.equals(entry.getPkValue())) {
				this.getModel().setValue("bomversionrule", storedRule);
				this.getModel().setValue("versionname", entry);
			}
		}
	}
}
