/*
 * After a BOM version rule is saved, submitted or enabled, the default flags on other rules are
 * cleared. onPreparePropertys makes sure the flag and status fields are loaded on the entities.
 * endOperationTransaction then passes each entity to VersionRuleBusiness, which collects the other
 * rules to change, and saves them all in one batch update.
 */
package kd.bd.assistant.plugin.bom;

import java.util.ArrayList;
import java.util.List;

import kd.bd.assistant.bom.VersionRuleBusiness;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * BOM版本规则操作插件
 */
public class VersionRuleOp extends AbstractOperationServicePlugIn {

	/**
	 * 准备属性字段过滤
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Only fields added here are loaded on the data entities, so the default and status fields
		// must be listed for clearOtherDataDefault to read them.
		e.getFieldKeys().add("id");
		e.getFieldKeys().add("number");
		e.getFieldKeys().add("multype");
		e.getFieldKeys().add("isdefault");
		e.getFieldKeys().add("isdefaultroute");
		e.getFieldKeys().add("isdefaultprograme");
		e.getFieldKeys().add("ischeckdate");
		e.getFieldKeys().add("status");
		e.getFieldKeys().add("enable");
	}

	/**
	 * 清除其他单据的默认值
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		DynamicObject[] dataEntity = e.getDataEntities();
		String key = e.getOperationKey();
		// All other operation keys return without changes.
		if (!StringUtils.equals("submit", key) && !StringUtils.equals("save", key)
				&& !StringUtils.equals("enable", key)) {
			return;
		}
		VersionRuleBusiness business = new VersionRuleBusiness();
		List<DynamicObject> rules = new ArrayList<>(16);
		for (DynamicObject versionRule : dataEntity) {
			// All entities share one list, so rules found for several entities are saved in a
			// single update.
			business.clearOtherDataDefault(versionRule, rules);
		}
		if (!rules.isEmpty()) {
			SaveServiceHelper.update(rules.toArray(new DynamicObject[rules.size()]));
		}
	}
}
