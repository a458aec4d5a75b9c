/*
 * Stores the er_stdconfig record with key invoicecloud.invoicecloudxh and value "false", then runs
 * the "save" operation of er_invoicecloudconfig once for two records. The first record fills
 * client_id, clients and clientkey, and the second fills only clients. The run then prints the pks
 * that saved, the message of each error or validation entry, and each saved record reloaded by its
 * pk.
 */
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The start: does the host's part for one operation. It stores the invoice cloud switch, saves two
 * invoice cloud settings through the registered plug-in (er_invoicecloudconfig.save), then prints
 * the operation result and the stored record.
 */
public class Example {

    public static void main(String[] args) {
        // The switch is saved on its own before the operation starts, so it is already stored
        // while the save of the settings runs.
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("er_stdconfig");
        config.set("key", "invoicecloud.invoicecloudxh");
        config.set("value", "false");
        SaveServiceHelper.save(new DynamicObject[] {config});

        DynamicObject complete = BusinessDataServiceHelper.newDynamicObject("er_invoicecloudconfig");
        complete.set("client_id", "org-01");
        complete.set("clients", "client-2024");
        complete.set("clientkey", "abcdef12");
        // Only clients is set here; client_id and clientkey stay empty.
        DynamicObject missing = BusinessDataServiceHelper.newDynamicObject("er_invoicecloudconfig");
        missing.set("clients", "abc");

        // Both records go to one call, so one OperationResult holds the outcome of each of them.
        OperationResult result = OperationServiceHelper.executeOperate("save", "er_invoicecloudconfig",
                new DynamicObject[] {complete, missing}, OperateOption.create());
        System.out.println("saved: " + result.getSuccessPkIds());
        for (OperateErrorInfo error : result.getAllErrorOrValidateInfo()) {
            System.out.println("refused: " + error.getMessage());
        }
        for (Object pk : result.getSuccessPkIds()) {
            // Each pk is reloaded from storage, so the printed record is the stored one and not
            // the object built above.
            System.out.println("stored: " + BusinessDataServiceHelper.loadSingle(pk, "er_invoicecloudconfig"));
        }
    }
}
