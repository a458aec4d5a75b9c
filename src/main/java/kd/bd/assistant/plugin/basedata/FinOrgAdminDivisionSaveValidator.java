package kd.bd.assistant.plugin.basedata;

import kd.bd.assistant.plugin.helper.CountryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @Description: 金融机构行政区划保存校验
 */
public class FinOrgAdminDivisionSaveValidator extends AbstractValidator {

	public static final String COUNTRY = "country";

	/**
	 * By the organisation's country: mainland China needs both province and city; Hong Kong, Macau
	 * and Taiwan need the city; any other country, or none, needs neither.
	 */
	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : getDataEntities()) {
			DynamicObject data = dataEntity.getDataEntity();
			DynamicObject country = data.getDynamicObject(COUNTRY);
			boolean isChinaMainland = CountryHelper.isChina(country);
			if (isChinaMainland && data.getDynamicObject("province") == null) {
				this.addErrorMessage(dataEntity,
						ResManager.loadKDString("省份字段不允许为空，请确认。", "FinOrgAdminDivisionSaveValidator_1", "bd-assistant-opplugin"));
			}
			if ((isChinaMainland || CountryHelper.isHkOrMoOrTwn(country)) && data.getDynamicObject("city") == null) {
				this.addErrorMessage(dataEntity,
						ResManager.loadKDString("城市字段不允许为空，请确认。", "FinOrgAdminDivisionSaveValidator_2", "bd-assistant-opplugin"));
			}
		}
	}

}
