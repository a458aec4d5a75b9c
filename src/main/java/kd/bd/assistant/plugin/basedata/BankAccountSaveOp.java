/*
 * Save plug-in for bank accounts. It registers two validators and asks for the fields they and the
 * transaction read. Inside the transaction it normalises each account: it derives the
 * currency-name text and the multi-currency flag from the currency list, copies company into org
 * and createorg, and copies the account number into number. It also builds or refreshes the
 * bank-function entry rows from bebankfunc. Separately, it clears each account's company-scoped
 * base-data caches.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bd.assistant.plugin.enums.BankFuncEnum;
import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description: 银行账户保存操作
 */
public class BankAccountSaveOp extends AbstractOperationServicePlugIn {
	
	/**
	 * Five bank-function codes in the order they become entry rows; the code at position i gets
	 * row seq i+1.
	 */
	private final static String[] bankFunc = {BankFuncEnum.QUERY.getValue(),
		BankFuncEnum.PAY.getValue(),
		BankFuncEnum.RECEIPT.getValue(),
		BankFuncEnum.ECD.getValue(),
		BankFuncEnum.PROXYINQUIRY.getValue()};

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// BankAcctVirtualValidator rejects virtual-account rows that are empty, repeated within
		// the account, or already linked to another open account.
		e.addValidator(new BankAccountSaveValidator());
		e.addValidator(new BankAcctVirtualValidator());
	}
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adding keys here makes these fields, including the virtualentity sub-rows, present on
        // the entities the validators and later events receive.
        List<String> fieldKeys = e.getFieldKeys();
        // 所属公司
        fieldKeys.add("company");
        // 开户日期
        fieldKeys.add("opendate");
        // 金融组织类型
    	fieldKeys.add("finorgtype");
    	// 开户银行
    	fieldKeys.add("bank");
    	// 币别
    	fieldKeys.add("currency");
    	// 默认币别
    	fieldKeys.add("defaultcurrency");
        // 所属组织
    	fieldKeys.add("org");
    	// 账号
    	fieldKeys.add("bankaccountnumber");
    	// 是否多币别账户
    	fieldKeys.add("ismulcurrency");
    	// 创建组织
    	fieldKeys.add("createorg");
    	// 虚拟银行账号
        fieldKeys.add("virtualentity");
        // 序号
    	fieldKeys.add("virtualentity.seq");
    	// 虚拟账户
    	fieldKeys.add("virtualentity.virtualaccount");
    	// 开户行
    	fieldKeys.add("virtualentity.openbank");
    	// 关联账号
    	fieldKeys.add("virtualentity.virtualbankaccount");
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs args) {
		List<String> currencyNames=null;
		for (DynamicObject bankAcct : args.getDataEntities()) {
			// 币别
			DynamicObjectCollection currencys = bankAcct.getDynamicObjectCollection("currency");
			// 默认币别
			DynamicObject defCurrency = bankAcct.getDynamicObject("defaultcurrency");
			// The default currency's name always comes first, then each other selected currency in
			// list order, skipping the one whose pk equals the default's; e.g. selected CNY and
			// USD with default USD gives "USD,CNY".
			currencyNames = new ArrayList<String>(currencys.size());
			currencyNames.add(defCurrency.getString("name"));
			for (DynamicObject currency : currencys) {
				if(!((DynamicObject)currency.get("fbasedataid")).getPkValue().equals(defCurrency.getPkValue()))
					currencyNames.add(((DynamicObject)currency.get("fbasedataid")).getString("name"));
			}
			// More than one selected currency marks the account multi-currency; none or one does
			// not, whatever the default is.
			if(CollectionUtils.isEmpty(currencys) || currencys.size() == 1){
				bankAcct.set("ismulcurrency", Boolean.FALSE);
			} else {
				bankAcct.set("ismulcurrency", Boolean.TRUE);
			}
			String currencyName = StringUtils.join(currencyNames.toArray(new String[0]), ",");
			bankAcct.set("currencyname",currencyName);
			
			// org, createorg and number are overwritten on every save from company and
			// bankaccountnumber.
			bankAcct.set("org", bankAcct.get("company"));
			
			bankAcct.set("createorg", bankAcct.get("company"));
			bankAcct.set("number", bankAcct.get("bankaccountnumber"));
			String bebankfunc = bankAcct.getString("bebankfunc");
			DynamicObjectCollection entries = bankAcct.getDynamicObjectCollection("entry");
			boolean tag = bankAcct.getBoolean("issetbankinterface");
			Date openDate = bankAcct.getDate("opendate");
			// With the bank interface on and no rows yet, one row is created per bankFunc code; a
			// code is enabled, and gets opendate as its predicted open date, when bebankfunc
			// contains it as a substring. Existing rows only have e_enable refreshed and keep
			// their dates. With the interface off, all rows are removed.
			if(tag) {
				if(entries.isEmpty()) {
					for(int i=0;i<bankFunc.length;i++) {
						DynamicObject entry = entries.addNew();
						entry.set("e_bankfunction", bankFunc[i]);
						entry.set("seq", i+1);
						entry.set("e_enable", !StringUtils.isBlank(bebankfunc) && bebankfunc.contains(bankFunc[i]));
						if(!StringUtils.isBlank(bebankfunc) && bebankfunc.contains(bankFunc[i])) {
							entry.set("e_predictopendate", openDate);
						}
					}
				}
				else {
					for (DynamicObject entry :entries) {
						entry.set("e_enable", !StringUtils.isBlank(bebankfunc) && bebankfunc.contains(entry.getString("e_bankfunction")));
					}
				}
			}
			else {
				entries.clear();
			}
			
		}
	}
	
	
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] bankAccts  = e.getDataEntities();
		for(DynamicObject bankAcct : bankAccts) {
			// Requires company to be set; clears the base-data filter cache under key
			// am_accountbank plus the company id, and the company's am_accountbank use range.
			long companyId = bankAcct.getDynamicObject("company").getLong("id");
			String key = "am_accountbank" + companyId;
		    String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
			//清除指定的类型和key值的缓存基础资料过滤器
			BaseDataCtrlCacheMrg.clearCache(type, key);
			BaseDataCtrlCache.clearBaseDataUseRange("am_accountbank", companyId);
		}
    }

}
