/*
 * Checks each bank account of the save batch on its own and adds one message per problem, so an
 * account can collect several messages. A missing company or default currency does not stop the
 * other checks, but a blank account number ends that account's checks. The default currency must
 * be among the currency entry rows, compared by primary key. The number must not match another
 * stored bd_accountbanks record whose status is not closed.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description: 银行账户保存校验：所属公司、账号、默认币别必填，默认币别须在币别中，账号不能与未销户账户重复
 */
public class BankAccountSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity bankAcctEntity : this.getDataEntities()) {
			DynamicObject bankAcct = bankAcctEntity.getDataEntity();
			// The message is added and the remaining checks still run for this account.
			if (bankAcct.getDynamicObject("company") == null) {
				this.addErrorMessage(bankAcctEntity,
						ResManager.loadKDString("所属公司不能为空。", "BankAccountSaveValidator_1", "bd-assistant-opplugin"));
			}
			DynamicObject defCurrency = bankAcct.getDynamicObject("defaultcurrency");
			if (defCurrency == null) {
				this.addErrorMessage(bankAcctEntity,
						ResManager.loadKDString("默认币别不能为空。", "BankAccountSaveValidator_2", "bd-assistant-opplugin"));
			} else if (!containsCurrency(bankAcct.getDynamicObjectCollection("currency"), defCurrency)) {
				// Reached only when a default currency is set, so containsCurrency never gets null
				// for it.
				this.addErrorMessage(bankAcctEntity,
						ResManager.loadKDString("默认币别必须是账户的币别之一。", "BankAccountSaveValidator_3", "bd-assistant-opplugin"));
			}
			String acctNumber = bankAcct.getString("bankaccountnumber");
			if (StringUtils.isBlank(acctNumber)) {
				this.addErrorMessage(bankAcctEntity,
						ResManager.loadKDString("账号不能为空。", "BankAccountSaveValidator_4", "bd-assistant-opplugin"));
				// The duplicate query is skipped, since a blank number has nothing to compare.
				continue;
			}
			// Numbers of closed accounts may be reused, so those records are left out of the
			// match.
			QFilter filter = new QFilter("acctstatus", "!=", "closed");// 排除已销户账号
			// The account's own id is excluded, so saving an existing account again does not match
			// its stored row.
			filter.and("id", "!=", bankAcct.getLong("id")).and("bankaccountnumber", "=", acctNumber);
			if (QueryServiceHelper.exists("bd_accountbanks", new QFilter[] { filter })) {
				this.addErrorMessage(bankAcctEntity, String.format(
						ResManager.loadKDString("账号“%s”已存在。", "BankAccountSaveValidator_5", "bd-assistant-opplugin"), acctNumber));
			}
		}
	}

	/**
	 * Each currency row keeps the currency in fbasedataid; rows with none are skipped, and an
	 * empty collection gives false.
	 */
	private static boolean containsCurrency(DynamicObjectCollection currencys, DynamicObject defCurrency) {
		for (DynamicObject currency : currencys) {
			DynamicObject baseData = currency.getDynamicObject("fbasedataid");
			if (baseData != null && baseData.getPkValue().equals(defCurrency.getPkValue())) {
				return true;
			}
		}
		return false;
	}
}
