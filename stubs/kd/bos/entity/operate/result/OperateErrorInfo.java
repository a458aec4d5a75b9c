// Stand-in for the host platform's class: one error of an operation, with the entity it is about.
package kd.bos.entity.operate.result;

import kd.bos.dataentity.entity.DynamicObject;

public class OperateErrorInfo {

    private final DynamicObject dataEntity;

    private final String message;

    private final boolean fatal;

    public OperateErrorInfo(DynamicObject dataEntity, String message, boolean fatal) {
        this.dataEntity = dataEntity;
        this.message = message;
        this.fatal = fatal;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public String getMessage() {
        return message;
    }

    public boolean isFatal() {
        return fatal;
    }
}
