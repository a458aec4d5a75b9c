/*
 * Tests saving the invoice cloud configuration. The organisation identifier `client_id` is
 * required unless the `er_stdconfig` switch `invoicecloud.invoicecloudxh` is "true", and stored
 * secret values are masked.
 */
package kd.bd.assistant.plugin.er.invoice;

import static kd.bd.assistant.plugin.basedata.Seed.obj;
import static org.junit.jupiter.api.Assertions.*;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.*;
import org.junit.jupiter.api.Test;

class InvoiceCloudSaveOpTest {

    static final String E = "er_invoicecloudconfig";

    static OperationResult save(DynamicObject... objs) {
        return OperationServiceHelper.executeOperate("save", E, objs, OperateOption.create());
    }

    @Test
    void saveRequiresIdsUnlessSwitchedOffAndMasksSecrets() {
        ORM.clear();
        // The switch starts as "false", so the `client_id` check is active.
        DynamicObject xh = obj("er_stdconfig", "key", "invoicecloud.invoicecloudxh", "value", "false");
        SaveServiceHelper.save(new DynamicObject[] {xh});
        DynamicObject ok = obj(E, "client_id", "org-1", "clients", "abcdef12", "clientkey", "abc");
        DynamicObject missing = obj(E, "clients", "abcdef12", "clientkey", "abc");
        // Only `ok` saves. The error refers to the very object `missing` and names the
        // organisation identifier.
        OperationResult result = save(ok, missing);
        assertEquals(1, result.getSuccessPkIds().size());
        assertSame(missing, result.getAllErrorOrValidateInfo().get(0).getDataEntity());
        assertTrue(result.getAllErrorOrValidateInfo().get(0).getMessage().contains("组织标识"));
        // The masked values are checked after the reloaded record has been saved a second time.
        // "abcdef12" keeps its last four characters as "****ef12", and "abc" keeps its last one as
        // "****c".
        save(BusinessDataServiceHelper.loadSingle(ok.getPkValue(), E));
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(ok.getPkValue(), E);
        assertEquals("****ef12", stored.getString("clients"));
        assertEquals("****c", stored.getString("clientkey"));
        // Setting the switch to "true" lets `missing` save without any message.
        xh.set("value", "true");
        SaveServiceHelper.save(new DynamicObject[] {xh});
        assertTrue(save(missing).getAllErrorOrValidateInfo().isEmpty());
    }
}
