/*
 * Imports financial institutions from resource records: each selected record becomes a new,
 * enabled financial-institution record, saved one at a time through the save operation inside this
 * operation's transaction. The new record copies the source's descriptive fields and links back to
 * it through bebank. It takes a matching bank category and its logo when one is found, and gets
 * the financial-institution type whose type is "0". Each successful save is reloaded to log its
 * number; the first refused save throws and ends the loop.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bd.assistant.helper.BizLogHelper;
import kd.bd.assistant.plugin.helper.BankCateHelper;
import kd.bd.assistant.plugin.helper.FinOperateServiceHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description: 金融机构资源引入操作
 */
public class FinOrgResInOp extends AbstractOperationServicePlugIn {
	public static final String BOS_BD_OPPLUGIN = "bos-bd-opplugin";

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
    	// These are the source fields copied in beginOperationTransaction, added so the data
    	// entities carry them.
    	List<String> fieldKeys = e.getFieldKeys();
        // 编码
    	fieldKeys.add("number");
        // 名称
    	fieldKeys.add("name");
    	// 英文名称
    	fieldKeys.add("name_eng");
        // 国家
        fieldKeys.add("country");
        // 省州
        fieldKeys.add("province");
        // 城市
        fieldKeys.add("city");
        // 地址
        fieldKeys.add("address");
        // 电话
        fieldKeys.add("telephone");
        // 传真
        fieldKeys.add("fax");
        // 统一代码
        fieldKeys.add("union_number");
        // SWIFT代码
        fieldKeys.add("swift_code");
        // 路由号
        fieldKeys.add("routingnum");
        // 其它代码
        fieldKeys.add("other_code");
        // 英文地址
        fieldKeys.add("address_eng");
	}
	
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.addValidator(new FinOrgResInValidator());
    }
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// One timestamp and one user serve the whole batch, so create and modify times match
		// across records, while enable_time reads the clock per record.
		Date currTime =new Date();
		String userId = RequestContext.get().getUserId();
		for (DynamicObject data : e.getDataEntities()) {
			MainEntityType entityType = EntityMetadataCache.getDataEntityType("bd_finorginfo");
			DynamicObject finOrgInfo = new DynamicObject(entityType);
			// 通过名称和统一代码查找金融机构类别，找到则带过来
			String unionNumber =  data.getString("union_number");
			String name = data.getString("name");
			// The category is looked up by name and union code; with no match, bank_cate and logo
			// stay unset and the import goes on.
			DynamicObject bankCate = BankCateHelper.findBankCate(name, unionNumber);
			if(bankCate != null) {
				finOrgInfo.set("bank_cate", bankCate);
				finOrgInfo.set("logo", bankCate.getString("logo"));
			}
			QFilter bankFinOrgTypeFilter = new QFilter("type", "=", "0");
			// Queried again for every record, loading only id and type.
			DynamicObject bankType = BusinessDataServiceHelper.loadSingle("bd_finorgtype", "id,type", new QFilter[] {bankFinOrgTypeFilter});
			finOrgInfo.set("finorgtype", bankType);
			// name takes the source's value in the current language, while the category lookup
			// above used getString.
			finOrgInfo.set("name", data.getLocaleString("name").getLocaleValue());
			finOrgInfo.set("name_eng", data.getString("name_eng"));
			finOrgInfo.set("address", data.getString("address"));
			finOrgInfo.set("telephone", data.getString("telephone"));
			finOrgInfo.set("fax", data.getString("fax"));
			finOrgInfo.set("union_number", data.getString("union_number"));
			finOrgInfo.set("swift_code", data.getString("swift_code"));
			finOrgInfo.set("routingnum", data.getString("routingnum"));
			finOrgInfo.set("address_eng", data.getString("address_eng"));
			finOrgInfo.set("other_code", data.getString("other_code"));
			finOrgInfo.set("country", data.getDynamicObject("country"));
			finOrgInfo.set("province", data.getDynamicObject("province"));
			finOrgInfo.set("city", data.getDynamicObject("city"));
			finOrgInfo.set("bebank", data.getPkValue());
			finOrgInfo.set("creator", userId);
			finOrgInfo.set("createtime", currTime);
			finOrgInfo.set("modifier", userId);
			finOrgInfo.set("modifytime", currTime);
			finOrgInfo.set("enable", "1");
			finOrgInfo.set("enable_time", new Date());
			finOrgInfo.set("status", "C");
			finOrgInfo.set("parent", null);
			OperationResult opRes = FinOperateServiceHelper.execOperate("save", entityType.getName(), new DynamicObject[] {finOrgInfo}, OperateOption.create());
			// A refused save stops the resource import with its reasons.
			if (opRes.getSuccessPkIds().isEmpty()) {
				throw new KDBizException(opRes.getAllErrorOrValidateInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.joining(";")));
			}
			// Only one object was saved, so the first success pk is its id; number is never set
			// here, so it is read back from the stored record for the log text.
			Object pk = opRes.getSuccessPkIds().get(0);
			DynamicObject newFinOrgInfo = BusinessDataServiceHelper.loadSingle(pk, entityType.getName());
			String logMsg = String.format(ResManager.loadKDString("编号%1$s, %2$s成功", "FinOrgResInOp_0", BOS_BD_OPPLUGIN),
					newFinOrgInfo.getString("number"), ResManager.loadKDString("资源引入", "FinOrgResInOp_1", BOS_BD_OPPLUGIN));
			BizLogHelper.addLog(null, "bd_finorginfo", ResManager.loadKDString("资源引入", "FinOrgResInOp_1", BOS_BD_OPPLUGIN), logMsg, 0L);
		}
	}

}
