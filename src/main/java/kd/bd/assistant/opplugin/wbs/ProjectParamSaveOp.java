/*
 * After a project parameter save transaction ends, runs "submit" and then "audit" on the same
 * records by primary key through the operation service, both with one shared option object. Each
 * result is turned into one concatenated message. Any non-empty message throws a business
 * exception, so audit is not attempted after a failed submit and the save is aborted.
 */
package kd.bd.assistant.opplugin.wbs;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 项目参数保存后自动执行提交和审核
 */
public class ProjectParamSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // Collects the primary keys of every saved entity in order; the follow-up operations
        // address records by these ids only.
        DynamicObject[] dataEntities = e.getDataEntities();
        Object[] idList = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            idList[i] = dataEntities[i].getPkValue();
        }
        // 增加参数
        OperateOption operateOption = OperateOption.create();
        // The variables are passed as string values: the first four are "true" and isStrict is
        // "false". The same option object is reused for both submit and audit.
        operateOption.setVariableValue("ignorewarn", String.valueOf(true));
        operateOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        operateOption.setVariableValue("strictvalidation", String.valueOf(true));
        operateOption.setVariableValue("ishasright", String.valueOf(true));
        operateOption.setVariableValue("isStrict", String.valueOf(false));
        OperationResult submitResult =
                OperationServiceHelper.executeOperate("submit", "bd_projectparam", idList, operateOption);
        // Throws before audit runs if submit reported any validation or operation error.
        executeOperate(submitResult);
        // 调用审核操作
        OperationResult auditResult =
                OperationServiceHelper.executeOperate("audit", "bd_projectparam", idList, operateOption);
        executeOperate(auditResult);
    }

    private void executeOperate(OperationResult operationResult) {
        String errorMsg = getErrorMsg(operationResult);
        if (StringUtils.isNotEmpty(errorMsg)) {
            throw new KDBizException(errorMsg);
        }
    }

    /**
     * Builds the message by appending, for each validator error, the validator key directly
     * followed by its message with no separator, e.g. key "k" and message "m" give "km". It then
     * appends every general operation error message. An empty result means no errors.
     */
    private String getErrorMsg(OperationResult operationResult) {
        StringBuilder errMsg = new StringBuilder();
        List<ValidateResult> validateErrors = operationResult.getValidateResult().getValidateErrors();
        for (ValidateResult validateResult : validateErrors) {
            List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
            String validatorKey = validateResult.getValidatorKey();
            allErrorInfo.forEach(r -> {
                String message = r.getMessage();
                errMsg.append(validatorKey).append(message);
            });
        }
        for (OperateErrorInfo r : operationResult.getAllErrorInfo()) {
            String message = r.getMessage();
            errMsg.append(message);
        }
        return errMsg.toString();
    }
}
