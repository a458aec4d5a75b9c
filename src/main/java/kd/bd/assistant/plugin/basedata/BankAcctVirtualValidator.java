/*
 * Validates the virtual-account rows of each bank account, or change application, being saved.
 * Each row needs a virtual account. The pair of virtual account and open-bank id must be unique
 * within the record. No other account that is not closed may already hold the same virtual
 * account, matched together with the open bank when one is given, or on the account alone when it
 * is not.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description: 银行账户保存校验
 */
public class BankAcctVirtualValidator extends AbstractValidator {

	@Override
	public void validate() {

		ExtendedDataEntity[] dataEntity = this.getDataEntities();
		String entityKey = this.getEntityKey();
		for (ExtendedDataEntity bankAcctEntitity : dataEntity) {
			// Reset for each record, so duplicates are only checked inside one record; a missing
			// open bank is keyed as null, so two rows with the same account and no bank collide.
			// E.g. V1/A and V1/B pass, while a second V1/A is reported.
			Set<Pair<String, Long>> exsitEntry = new HashSet<>(16);
			DynamicObject bankAcct = bankAcctEntitity.getDataEntity();
			Long checkBankAcctId = bankAcct.getLong("id");
			DynamicObjectCollection virtualEntity = bankAcct.getDynamicObjectCollection("virtualentity");
			for (DynamicObject virtualEntry : virtualEntity) {
				int seq = virtualEntry.getInt("seq");
				String virtualAccount = virtualEntry.getString("virtualaccount");
				if (StringUtils.isEmpty(virtualAccount)) {
					this.addErrorMessage(bankAcctEntitity, String.format(
							ResManager.loadKDString("第%s行，关联虚拟账号为空。", "BankAcctVirtualValidator_01", "bd-assistant-opplugin"), seq));
					continue;
				}
				DynamicObject openBank = virtualEntry.getDynamicObject("openbank");
				Pair<String, Long> entryMap = Pair.of(virtualAccount, null == openBank ? null : openBank.getLong("id"));
				if (exsitEntry.contains(entryMap)) {
					this.addErrorMessage(bankAcctEntitity,
							String.format(ResManager.loadKDString("虚拟账号“%1$s-%2$s”存在多条记录，请检查修改。",
									"BankAcctVirtualValidator_02", "bd-assistant-opplugin"), 
									virtualAccount, null == openBank ? "" : openBank.getString("name")));
					continue;
				}
				exsitEntry.add(entryMap);
				// On a change application the account being checked is the row's linked bank
				// account, so that account, not the application, is excluded from the search.
				if ("am_changeapply".equals(entityKey)) {
					checkBankAcctId = virtualEntry.getDynamicObject("virtualbankaccount").getLong("id");
				}
				// Rows that failed an earlier check skip this query. Without an open bank the
				// match is on the virtual account alone, so any existing use is reported.
				QFilter filter = new QFilter("acctstatus", "!=", "closed");// 排除已销户账号
				filter.and("id", "!=", checkBankAcctId).and("virtualentity.virtualaccount", "=", virtualAccount);
				if (null != openBank) {
					filter.and("virtualentity.openbank", "=", openBank.getPkValue());
					DynamicObject exsitAcct = QueryServiceHelper.queryOne("bd_accountbanks", "bankaccountnumber",
							new QFilter[] { filter });
					if (null != exsitAcct) {
						this.addErrorMessage(bankAcctEntitity, String
								.format(ResManager.loadKDString("第%1$s行，虚拟账号“%2$s-%3$s”已被银行账号“%4$s”关联，请检查修改。",
										"BankAcctVirtualValidator_03", "bd-assistant-opplugin"), 
										seq, virtualAccount, 
										openBank.getString("name"), exsitAcct.getString("bankaccountnumber")));
					}

				} else {
					DynamicObject exsitAcct = QueryServiceHelper.queryOne("bd_accountbanks", "bankaccountnumber",
							new QFilter[] { filter });
					if (null != exsitAcct) {
						this.addErrorMessage(bankAcctEntitity, String.format(
								ResManager.loadKDString(
										"第%1$s行，虚拟账号“%2$s”已被关联，建议填写开户行，系统通过关联虚拟账号+开户行组合判断唯一性。", 
										"BankAcctVirtualValidator_04", "bd-assistant-opplugin"), 
								seq, virtualAccount));
					}
				}
			}
		}
	}
}
