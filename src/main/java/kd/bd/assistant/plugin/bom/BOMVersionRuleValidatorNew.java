/*
 * Validates BOM version rules for several operations. On save or submit, each rule must pass three
 * default checks from VersionRuleBusiness. A rule that passes and already has a stored id then has
 * its entries compared with the stored ones. An entry whose version text changed is rejected when
 * a bd_bomversion_new record references that entry under this rule. On disable, a rule flagged as
 * any of the three defaults is rejected.
 */
package kd.bd.assistant.plugin.bom;

import kd.bd.assistant.bom.VersionRuleBusiness;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 此校验器为BOM版本规则的校验器，用于【提交、保存、启用、禁用】操作
 */
public class BOMVersionRuleValidatorNew extends AbstractValidator {
	private static final String OPERATE_SAVE = "save";
	private static final String OPERATE_SUBMIT = "submit";
	private static final String OPERATE_ENABLE = "enable";
	private static final String OPERATE_DISABLE = "disable";
	private static final String KEY_ENTRYENTITY = "entryentity";

	@Override
	public void validate() {
		String operate = getOperateKey();
		if (OPERATE_SAVE.equals(operate) || OPERATE_SUBMIT.equals(operate)) {
			ExtendedDataEntity[] objs = this.getDataEntities();
			VersionRuleBusiness business = new VersionRuleBusiness();
			for (ExtendedDataEntity obj : objs) {
				DynamicObject rule = obj.getDataEntity();
				//版本明细
				DynamicObjectCollection entryCol = rule.getDynamicObjectCollection(KEY_ENTRYENTITY);
				//版本规则id
				String id = rule.getString("id");

				//检查默认类型是否有效
				boolean checkDefaultA = business.checkHasDefaultA(rule);
				boolean checkDefaultB = business.checkHasDefaultB(rule);
				boolean checkDefaultC = business.checkHasDefaultC(rule);
				// The else-if chain reports only the first failing default check, so a rule
				// failing both A and C gets just the BOM type message.
				if(!checkDefaultA) {
					this.addErrorMessage(obj, ResManager.loadKDString(
							"不存在其他默认BOM类型的规则（必须存在一个可用的BOM类型规则）。","BOMVersionRuleValidatorNew_01","bd-assistant-opplugin"));
				}else if(!checkDefaultB) {
					this.addErrorMessage(obj, ResManager.loadKDString(
							"不存在其他默认工艺路线类型的规则（必须存在一个可用的工艺路线类型规则）。","BOMVersionRuleValidatorNew_02","bd-assistant-opplugin"));
				}else if(!checkDefaultC) {
					this.addErrorMessage(obj, ResManager.loadKDString(
							"不存在其他默认产品配方类型的规则（必须存在一个可用的产品配方类型规则）。","BOMVersionRuleValidatorNew_03","bd-assistant-opplugin"));
				}else {

					// An id of "0" is handled like a blank one, so a rule not yet stored skips the
					// reference check below.
					if (StringUtils.isBlank(id) || id.equals("0")) { // 新增保存，不需要校验
						continue;
					}

					// 找到原始数据
					QFilter qFilter = new QFilter("id", "=", Long.parseLong(id));
					// One row comes back per stored entry, carrying that entry's version and entry
					// id for matching by id.
					DynamicObjectCollection oldRuleEntrys = QueryServiceHelper.query("bd_bomversionrule_new",
							"id,number,entryentity.version version, entryentity.id entryid", new QFilter[] { qFilter });
					if (oldRuleEntrys == null || oldRuleEntrys.isEmpty()) {
						continue;
					}

					for (int i = 0; i < entryCol.size(); ++i) {
						DynamicObject entry = entryCol.get(i);
						String newoversion = entry.getString("version");
						String newentryid = entry.getPkValue().toString();

						// Differing entry ids keep the search going; the same id with an unchanged
						// version ends it without an error.
						for (DynamicObject oldentry : oldRuleEntrys) {
							String oldversion = oldentry.getString("version");
							String oldentryid = oldentry.getString("entryid");
							if (StringUtils.equals(newentryid, oldentryid) && !StringUtils.equals(newoversion, oldversion)) {// id相同
																															// 版本不同

								QFilter qFilter1 = new QFilter("versionname", "=", Long.parseLong(oldentryid));
								QFilter qFilter2 = new QFilter("bomversionrule", "=", Long.parseLong(id));
								// A changed version is only rejected when some BOM version points
								// at this entry through versionname and at this rule through
								// bomversionrule.
								if (!QueryServiceHelper.exists("bd_bomversion_new", new QFilter[] { qFilter1, qFilter2 })) {

									continue;
								}

								this.addErrorMessage(obj,
										String.format(ResManager.loadKDString("第%s条分录: 存在引用不能被修改: [BOM版本]的字段[版本]引用了此资料数据\n",
												"BOMVersionRuleSaveAndSubmitValidator_4", "bd-assistant-opplugin"),
												i + 1, // 分录序号
												oldversion, newoversion));
								break;

							} else if (!StringUtils.equals(newentryid, oldentryid)) {// id不同
								continue;
							}
							break;
						}
					}
				}
			}
		}
		if (OPERATE_ENABLE.equals(operate) || OPERATE_DISABLE.equals(operate)) {
			ExtendedDataEntity[] objs = this.getDataEntities();
			for (ExtendedDataEntity obj : objs) {
				DynamicObject rule = obj.getDataEntity();
				// Enable passes through this loop without an error; only disable is refused, and
				// only for a rule holding at least one default flag.
				if ((rule.getBoolean("isdefault") || rule.getBoolean("isdefaultroute")
						|| rule.getBoolean("isdefaultprograme")) && OPERATE_DISABLE.equals(operate)) {
					this.addErrorMessage(obj,
							String.format(ResManager.loadKDString("默认版本规则不允许禁用。\n",
									"BOMVersionRuleSaveAndSubmitValidator_3", "bd-assistant-opplugin")));
				}
			}
		}
	}

}
