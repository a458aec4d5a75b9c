/*
 * Checks and masks invoice-cloud access settings during a save operation. onPreparePropertys adds
 * the five credential fields to the field keys. The validator rejects a bill whose organization,
 * client or access identifier is blank, unless the er_stdconfig entry invoicecloud.invoicecloudxh
 * holds "true". beforeExecuteOperationTransaction then replaces the client and access identifiers
 * on each bill with a masked form before the transaction.
 */
package kd.bd.assistant.plugin.er.invoice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票云配置数据保存
 *
 */
public class InvoiceCloudSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Fields added here are requested for the operation's data entities, so both the validator
        // and the masking step can read them with getString.
        List<String> keyList = e.getFieldKeys();
        keyList.add("client_id");//组织标识
        keyList.add("clients");//客户端标识
        keyList.add("clientkey");//接入标识
        keyList.add("client_secret");//密码口令
        keyList.add("encrypt_key");//加密密钥
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
                //循环要提交的每条数据——单据
                for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                    // The flag is read once per bill, and only the exact string "true" enables it,
                    // so any other value keeps the three identifiers mandatory.
                    DynamicObject queryXH = QueryServiceHelper.queryOne("er_stdconfig", "value", new QFilter[]{new QFilter("key", "=", "invoicecloud.invoicecloudxh")});
                    String value = queryXH.getString("value");
                    boolean isXHEnable = false;
                    if(StringUtils.equals(value, "true")){
                        isXHEnable = true;
                    }

                    //校验：未启用invoicecloudxh时，组织标识、客户端标识、接入标识不能为空
                    if (!isXHEnable && (StringUtils.isBlank(dataEntity.getString("client_id"))
                            ||StringUtils.isBlank(dataEntity.getString("clients"))
                            ||StringUtils.isBlank(dataEntity.getString("clientkey")))) {
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请录入发票云组织标识、客户端标识、接入标识。", "InvoiceCloudSaveOp_0", "bd-assistant-opplugin"));
                    }
                }
            }
        });
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);

        //对敏感信息进行脱敏处理
        for (DynamicObject bill : args.getDataEntities()) {
            String clients = bill.getString("clients");
            String clientkey = bill.getString("clientkey");

            // Both values are overwritten in place, so the text that gets saved is the masked
            // form, not the identifier that was entered.
            bill.set("clients", getEncodedStr(clients));
            bill.set("clientkey", getEncodedStr(clientkey));
        }
    }

    private String getEncodedStr(String rawStr) {
        if (StringUtils.isBlank(rawStr)) return "";

        // A value that already begins with four asterisks is returned unchanged, so saving a
        // previously masked bill again does not mask the masked text.
        if (rawStr.startsWith("****")) {
            return rawStr;
        }

        int strLen = rawStr.length();
        // Keeps the last four characters, or only the last one when the text has at most four:
        // "abcdef12" becomes "****ef12" and "abc" becomes "****c".
        if (strLen <= 4) {
            return "****" + rawStr.substring(strLen - 1, strLen);
        } else {
            return "****" + rawStr.substring(strLen - 4, strLen);
        }
    }
}
