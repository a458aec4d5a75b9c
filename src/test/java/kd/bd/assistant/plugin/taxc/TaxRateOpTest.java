/*
 * Tests save validation on tax rates. For some rate types the rate table (`entryentity`) must have
 * at least one row and an extent on every row, and other types are saved without that check.
 * `rate` builds an unsaved rate with a new rate type of the given number and one table row per
 * extent string.
 */
package kd.bd.assistant.plugin.taxc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TaxRateOpTest {

    static DynamicObject rate(String type, String... extents) {
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject("bd_taxratetype");
        t.set("number", type);
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject("bd_taxrate");
        r.set("taxratetype", t);
        for (String e : extents) {
            r.getDynamicObjectCollection("entryentity").addNew().set("extent", e);
        }
        return r;
    }

    static OperationResult save(DynamicObject... rates) {
        return OperationServiceHelper.executeOperate("save", "bd_taxrate", rates, OperateOption.create());
    }

    @BeforeEach
    void clear() {
        ORM.clear();
    }

    @Test
    void savesRatesWithFilledRateTable() {
        // SLLX-04 with two filled rows and SLLX-01 with no rows both save.
        assertEquals(2, save(rate("SLLX-04", "0-100", "100-"), rate("SLLX-01")).getSuccessPkIds().size());
    }

    @Test
    void refusesMissingTableAndReportsFirstRowWithoutExtent() {
        DynamicObject other = rate("SLLX-02", "");
        // SLLX-05 with no rows gets the "fill in the rate table" message. The SLLX-04 rate has
        // rows "0-100", "" and null, and only row 2, its first empty extent, is reported rather
        // than row 3 as well.
        OperationResult res = save(rate("SLLX-05"), rate("SLLX-04", "0-100", "", null), other);
        assertEquals(Arrays.asList("请填写“税率表”。", "请填写“税率表”第2行：“区间”。"),
                res.getAllErrorOrValidateInfo().stream().map(e -> e.getMessage()).collect(Collectors.toList()));
        // SLLX-02 saves despite an empty extent, so its type is not checked, and it is the only
        // success.
        assertEquals(Arrays.asList(other.getPkValue()), res.getSuccessPkIds());
    }
}
