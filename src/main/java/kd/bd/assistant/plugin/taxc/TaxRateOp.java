/*
 * Validates tax rates on save: when the rate type number is SLLX-04 or SLLX-05, the bill needs at
 * least one rate table row, and each row needs an interval (extent).
 */
package kd.bd.assistant.plugin.taxc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;

/**
 * 税率类型为SLLX-04、SLLX-05时，保存需填写"税率表"，且每行"区间"必填
 *
 */
public class TaxRateOp extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.getValidators().add(new AbstractValidator() {
			public void validate() {
				String operate = getOperateKey();

				// Other operation keys pass through this validator without any check.
				if ("save".equals(operate)) {
					ExtendedDataEntity[] objs = getDataEntities();

					for (int i = 0; i < objs.length; i++) {
						ExtendedDataEntity exobj = objs[i];
						DynamicObject obj = exobj.getDataEntity();

						// Any other rate type, including an empty one, skips the rate table check
						// entirely.
						if (("SLLX-04".equals(obj.getString("taxratetype.number")) || ("SLLX-05".equals(obj.getString("taxratetype.number"))))) {
							DynamicObjectCollection entry = obj.getDynamicObjectCollection("entryentity");
							if (CollectionUtils.isEmpty(entry)) {
								addErrorMessage(exobj, ResManager.loadKDString(
										"请填写“税率表”。", "TaxRateOp_0", "bd-assistant-opplugin"));
							} else {
								// Rows are reported one-based, and the break stops at the first
								// blank interval. So if row 1 is filled and rows 2 and 3 are
								// blank, only row 2 is reported for this bill.
								for (int j = 0; j < entry.size(); j++) {
									DynamicObject dynamicObject = entry.get(j);
									// 区间必填
									String extent = dynamicObject.getString("extent");
									dynamicObject.getBigDecimal("minimumtax");
									if (StringUtils.isEmpty(extent)) {
										addErrorMessage(exobj, String.format(ResManager.loadKDString(
												"请填写“税率表”第%s行：“区间”。", "TaxRateOp_1",
												"bd-assistant-opplugin"), j + 1));
										break;
									}
								}
							}
						}
					}

				}
			}
		});
	}
}
