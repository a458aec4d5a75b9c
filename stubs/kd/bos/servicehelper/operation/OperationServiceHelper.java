// Stand-in for the host platform's class: the operation runner. It creates the classes that
// plugins.properties registers for "<entity>.<operation>" and runs an operation's phases:
// properties, validators (entities with errors leave the operation), before, begin, the
// operation's own work, end and after.
package kd.bos.servicehelper.operation;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.ORM;

public class OperationServiceHelper {

    private static final Properties REGISTRY = new Properties();

    static {
        try (InputStream in = OperationServiceHelper.class.getResourceAsStream("/plugins.properties")) {
            REGISTRY.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** New instances of the classes registered for "<entity>.<operation>". */
    public static List<Object> createPlugins(String entity, String operation) {
        List<Object> plugins = new ArrayList<>();
        for (String name : REGISTRY.getProperty(entity + "." + operation, "").split(",")) {
            if (!name.trim().isEmpty()) {
                try {
                    plugins.add(Class.forName(name.trim()).getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return plugins;
    }

    public static OperationResult executeOperate(String opKey, String entity, Object[] pks, OperateOption option) {
        List<DynamicObject> objs = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = ORM.get(entity, pk);
            if (obj != null) {
                objs.add(obj);
            }
        }
        return executeOperate(opKey, entity, objs.toArray(new DynamicObject[0]), option);
    }

    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] objs, OperateOption option) {
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        List<AbstractValidator> validators = new ArrayList<>();
        for (Object plugin : createPlugins(entity, opKey)) {
            if (plugin instanceof AbstractValidator) {
                validators.add((AbstractValidator) plugin);
            } else {
                plugIns.add((AbstractOperationServicePlugIn) plugin);
            }
        }
        OperateOption opOption = option == null ? OperateOption.create() : option;
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs(validators);
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.setOption(opOption);
            plugIn.onPreparePropertys(prepare);
        }
        plugIns.forEach(p -> p.onAddValidators(addValidators));

        OperationResult result = new OperationResult();
        Set<DynamicObject> entities = new LinkedHashSet<>(Arrays.asList(objs));
        // Only the validators registered in plugins.properties run here; the platform's runner
        // also runs the checks configured on the operation in the entity's metadata.
        for (AbstractValidator validator : validators) {
            ExtendedDataEntity[] extended = entities.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
            validator.initialize(entity, opKey, extended);
            validator.validate();
            if (!validator.getValidateResult().getAllErrorInfo().isEmpty()) {
                result.getValidateResult().getValidateErrors().add(validator.getValidateResult());
                for (OperateErrorInfo error : validator.getValidateResult().getAllErrorInfo()) {
                    entities.remove(error.getDataEntity());
                }
            }
        }
        if (entities.isEmpty()) {
            return result;
        }
        DynamicObject[] dataEntities = entities.toArray(new DynamicObject[0]);
        plugIns.forEach(p -> p.beforeExecuteOperationTransaction(new BeforeOperationArgs(opKey, dataEntities)));
        plugIns.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(opKey, dataEntities)));
        // These writes run with no transaction. If a plug-in throws after this point, the records
        // already saved or deleted stay in the store, whereas the platform runs begin through end
        // in one transaction and rolls it back.
        for (DynamicObject obj : dataEntities) {
            if ("delete".equals(opKey)) {
                ORM.delete(entity, obj.getPkValue());
            } else {
                setState(obj, opKey);
                ORM.save(obj);
            }
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        plugIns.forEach(p -> p.endOperationTransaction(new EndOperationTransactionArgs(opKey, dataEntities)));
        plugIns.forEach(p -> p.afterExecuteOperationTransaction(new AfterOperationArgs(opKey, dataEntities)));
        return result;
    }

    private static void setState(DynamicObject obj, String opKey) {
        switch (opKey) {
            case "submit":
                obj.set("status", "B");
                break;
            case "audit":
                obj.set("status", "C");
                break;
            case "unaudit":
                obj.set("status", "A");
                break;
            case "enable":
                obj.set("enable", "1");
                break;
            case "disable":
                obj.set("enable", "0");
                break;
            default:
                break;
        }
    }
}
