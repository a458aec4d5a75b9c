/*
 * Provides static helpers that build records from key/value pairs, store them, and run a named
 * operation, returning its messages as a list in result order.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.List;
import java.util.stream.Collectors;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import org.junit.jupiter.api.BeforeEach;

/** Empties the store before each test; the record helpers serve the other test packages too. */
public abstract class Seed {

    @BeforeEach
    void clearStore() {
        ORM.clear();
    }

    /**
     * kv alternates field name and value. An odd count fails on the last key, and a repeated field
     * keeps its last value.
     */
    public static DynamicObject obj(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /**
     * The same object is stored and returned, so callers read its primary key afterwards.
     */
    public static DynamicObject rec(String entity, Object... kv) {
        DynamicObject o = obj(entity, kv);
        ORM.save(o);
        return o;
    }

    /**
     * Objects are passed rather than keys; an empty list means the operation gave no message.
     */
    public static List<String> errors(String op, String entity, DynamicObject... objs) {
        return OperationServiceHelper.executeOperate(op, entity, objs, OperateOption.create()).getAllErrorOrValidateInfo().stream()
                .map(OperateErrorInfo::getMessage).collect(Collectors.toList());
    }
}
