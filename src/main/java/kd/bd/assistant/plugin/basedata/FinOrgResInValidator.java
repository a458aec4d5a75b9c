/*
 * Refuses each row that some bd_finorginfo record already points to through bebank, and names the
 * row in the message.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description: 金融机构资源引入校验：已引入的银行不能再次引入
 */
public class FinOrgResInValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
			DynamicObject data = dataEntity.getDataEntity();
			// A bd_finorginfo record whose bebank is this row's pk was brought in from it.
			QFilter filter = new QFilter("bebank", "=", data.getPkValue());
			// One query per row, whatever the batch size; rows of the same batch are not compared
			// with each other.
			if (QueryServiceHelper.exists("bd_finorginfo", new QFilter[] { filter })) {
				this.addErrorMessage(dataEntity, String.format(
						ResManager.loadKDString("“%s”已引入金融机构，不能重复引入。", "FinOrgResInValidator_1", "bd-assistant-opplugin"),
						data.getString("name")));
			}
		}
	}
}
