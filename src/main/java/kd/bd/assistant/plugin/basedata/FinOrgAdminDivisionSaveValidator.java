package kd.bd.assistant.plugin.basedata;

import kd.bos.entity.validate.AbstractValidator;

/**
 * @Description: 金融机构行政区划保存校验
 */
public class FinOrgAdminDivisionSaveValidator extends AbstractValidator {

	public static final String COUNTRY = "country";

	/**
	 * No errors are added, so every entity passes this validator.
	 */
	@Override
	public void validate() {
	}

}
