/*
 * Tests the unaudit operation on material cost info (`bd_materialcalinfo`). A record is refused
 * when its material has a `cal_balance` row with begin figures or current-period amounts, and
 * which balance rows count depends on the record's control strategy and create org. Refused
 * records are reported as fatal errors and left out of the success list, while the other records
 * in the same call still unaudit. `seed` recreates the two orgs, the two materials and their
 * balances before each test.
 */
package kd.bd.assistant.plugin.cal;

import static kd.bd.assistant.plugin.basedata.Seed.rec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.*;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MaterialCalInfoUnAuditOPTest {

    DynamicObject m1, m2, orgA, orgB;

    static Object info(DynamicObject material, String strategy, DynamicObject org) {
        return rec("bd_materialcalinfo", "masterid", material, "ctrlstrategy", strategy, "createorg", org).getPkValue();
    }

    static OperationResult unaudit(Object... pks) {
        return OperationServiceHelper.executeOperate("unaudit", "bd_materialcalinfo", pks, OperateOption.create());
    }

    @BeforeEach
    void seed() {
        ORM.clear();
        orgA = rec("bos_org", "number", "A");
        orgB = rec("bos_org", "number", "B");
        m1 = rec("bd_material", "number", "M1");
        m2 = rec("bd_material", "number", "M2");
        // M1's balance is in org B and has a nonzero `periodamount` (5), so it can block. M2's
        // balance in org A has only zero begin figures, so it never blocks.
        rec("cal_balance", "material", m1, "org", orgB, "beginqty", 0, "periodamount", 5);
        rec("cal_balance", "material", m2, "org", orgA, "beginqty", 0, "beginamount", 0);
    }

    @Test
    void sharedMaterialWithBalanceCannotBeUnaudited() {
        // Under strategy "5", M1 is blocked at org A even though its balance lies in org B, so the
        // check spans all orgs. M2 passes, and the success list holds only `free`.
        Object blocked = info(m1, "5", orgA), free = info(m2, "5", orgA);
        OperationResult res = unaudit(blocked, free);
        assertEquals("M1：物料有期初数据或者当期已发生业务，不允许修改", res.getAllErrorOrValidateInfo().get(0).getMessage());
        assertTrue(res.getAllErrorOrValidateInfo().get(0).isFatal());
        assertEquals(Arrays.asList(free), res.getSuccessPkIds());
    }

    @Test
    void privateMaterialCheckedPerCreateOrgOtherStrategiesNever() {
        // Under strategy "7", only balances of the record's own create org count: `atA` passes
        // because M1's balance is in B, and `atB` is the single error. Strategy "4" is never
        // checked, so `other` passes despite the same balance.
        Object atA = info(m1, "7", orgA), atB = info(m1, "7", orgB), other = info(m1, "4", orgB);
        OperationResult res = unaudit(atA, atB, other);
        assertEquals(1, res.getAllErrorOrValidateInfo().size());
        assertEquals(Arrays.asList(atA, other), res.getSuccessPkIds());
    }

    @Test
    void parameterFalseTurnsCheckOff() {
        Object blocked = info(m1, "5", orgA);
        // With the `calinfo_unaudit_check` parameter set to "true", the M1 record is blocked as
        // before. After a second parameter record with "false" is added, the same record unaudits.
        rec("cal_dbparam", "key", "calinfo_unaudit_check", "value", "true");
        assertTrue(unaudit(blocked).getSuccessPkIds().isEmpty());
        rec("cal_dbparam", "key", "calinfo_unaudit_check", "value", "false");
        assertEquals(Arrays.asList(blocked), unaudit(blocked).getSuccessPkIds());
    }
}
