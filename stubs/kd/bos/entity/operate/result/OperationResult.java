// Stand-in for the host platform's class: the success keys and the errors of an operation. The
// validators' errors are in the validate result; getAllErrorInfo holds the operation's own errors,
// which the stand-in never records (an exception from a plug-in reaches the caller instead).
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResult;

public class OperationResult {

    private final List<Object> successPkIds = new ArrayList<>();

    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public List<OperateErrorInfo> getAllErrorOrValidateInfo() {
        List<OperateErrorInfo> all = new ArrayList<>(allErrorInfo);
        validateResult.getValidateErrors().forEach(r -> all.addAll(r.getAllErrorInfo()));
        return all;
    }

    /** The results of the validators that found errors. */
    public static class ValidateResultCollection {

        private final List<ValidateResult> validateErrors = new ArrayList<>();

        public List<ValidateResult> getValidateErrors() {
            return validateErrors;
        }
    }
}
