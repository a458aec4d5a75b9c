/*
 * Keeps the three default flags of bd_bomversionrule_new rules in order. Each checkHasDefault*
 * method picks one flag from DEFAULT_KEYS and asks whether an enabled rule will still hold it: the
 * given rule itself, or any other stored rule. clearOtherDataDefault finds the other stored rules
 * that hold any flag the given rule now holds, clears those flags on them and appends them to the
 * caller's list, for the caller to save together with the rule.
 */
package kd.bd.assistant.bom;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * BOM版本规则的默认类型：A BOM（isdefault），B 工艺路线（isdefaultroute），C 产品配方（isdefaultprograme）
 */
public class VersionRuleBusiness {
	private static final String ENTITY_RULE = "bd_bomversionrule_new";
	/**
	 * The order fixes the types: index 0 is A (BOM), 1 is B (route) and 2 is C (recipe), as the
	 * checkHasDefault* methods read them.
	 */
	private static final String[] DEFAULT_KEYS = { "isdefault", "isdefaultroute", "isdefaultprograme" };

	public boolean checkHasDefaultA(DynamicObject rule) {
		return checkHasDefault(rule, DEFAULT_KEYS[0]);
	}

	public boolean checkHasDefaultB(DynamicObject rule) {
		return checkHasDefault(rule, DEFAULT_KEYS[1]);
	}

	public boolean checkHasDefaultC(DynamicObject rule) {
		return checkHasDefault(rule, DEFAULT_KEYS[2]);
	}

	/**
	 * 保存此规则后，是否仍有一个可用的该类型默认规则：此规则本身，或其他已保存的规则
	 */
	private boolean checkHasDefault(DynamicObject rule, String key) {
		// A flag on a disabled rule does not count, so the stored rules are searched next.
		if (rule.getBoolean(key) && rule.getBoolean("enable")) {
			return true;
		}
		// The rule's own id is excluded, so its stored row, which may still carry the flag it is
		// losing, cannot answer for it.
		QFilter[] filters = { new QFilter(key, "=", Boolean.TRUE), new QFilter("enable", "=", "1"),
				new QFilter("id", "!=", rule.getPkValue()) };
		return QueryServiceHelper.exists(ENTITY_RULE, filters);
	}

	/**
	 * 清除其他规则上此规则现在持有的默认标识，待更新的规则加入rules
	 */
	public void clearOtherDataDefault(DynamicObject versionRule, List<DynamicObject> rules) {
		// One clause is ORed in per flag the rule holds; a rule with isdefault and
		// isdefaultprograme gives isdefault=true OR isdefaultprograme=true.
		QFilter defaultFilter = null;
		for (String key : DEFAULT_KEYS) {
			if (versionRule.getBoolean(key)) {
				QFilter filter = new QFilter(key, "=", Boolean.TRUE);
				defaultFilter = defaultFilter == null ? filter : defaultFilter.or(filter);
			}
		}
		// A rule that holds no flag takes nothing from the others and leaves rules unchanged.
		if (defaultFilter == null) {
			return;
		}
		DynamicObject[] others = BusinessDataServiceHelper.load(ENTITY_RULE, "id,isdefault,isdefaultroute,isdefaultprograme",
				new QFilter[] { defaultFilter, new QFilter("id", "!=", versionRule.getPkValue()) });
		for (DynamicObject other : others) {
			// Only the flags the given rule holds are cleared; another rule with isdefault and
			// isdefaultroute keeps isdefaultroute when the given rule holds only isdefault.
			for (String key : DEFAULT_KEYS) {
				if (versionRule.getBoolean(key)) {
					other.set(key, Boolean.FALSE);
				}
			}
			// Every loaded rule matched at least one held flag, so each one added here has
			// changed.
			rules.add(other);
		}
	}
}
