/*
 * Tests the bd_bebank save check on address text by country, and the confirm operation. run
 * concatenates the messages with no separator, so "" means none and a match depends on their
 * order.
 */
package kd.bd.assistant.plugin.basedata.bebank;

import static kd.bd.assistant.plugin.basedata.Seed.rec;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class BebankTest {

    @BeforeEach
    void clear() {
        ORM.clear();
    }

    private static String run(String op, DynamicObject... objs) {
        return OperationServiceHelper.executeOperate(op, "bd_bebank", objs, OperateOption.create()).getAllErrorOrValidateInfo()
                .stream().map(e -> e.getMessage()).reduce("", String::concat);
    }

    @Test
    void saveNeedsAddressByCountry() {
        DynamicObject cn = rec("bd_country", "number", "CN");
        DynamicObject hk = rec("bd_country", "number", "HK");
        DynamicObject us = rec("bd_country", "number", "US");
        // CN with only a city lacks the province, and HK with only a province lacks the city.
        assertEquals("省份(银企)字段不允许为空，请确认。城市(银企)字段不允许为空，请确认。",
                run("save", rec("bd_bebank", "country", cn, "citytxt", "x"), rec("bd_bebank", "country", hk, "provincetxt", "x")));
        // These pass: CN with both fields, HK with a city, US with neither, and a bank with no
        // country.
        assertEquals("", run("save", rec("bd_bebank", "country", cn, "provincetxt", "p", "citytxt", "c"),
                rec("bd_bebank", "country", hk, "citytxt", "c"), rec("bd_bebank", "country", us), rec("bd_bebank")));
    }

    @Test
    void confirmTakesCloudProvinceAndCity() {
        // cloud carries cloud province and city; local has an empty provincecloud.
        DynamicObject cloud = rec("bd_bebank", "provincetxt", "p", "provincecloud", "广东省", "citycloud", "深圳市");
        DynamicObject local = rec("bd_bebank", "provincetxt", "p", "citytxt", "c", "provincecloud", "");
        assertEquals("", run("confirm", cloud, local));
        DynamicObject c = ORM.get("bd_bebank", cloud.getPkValue());
        // Confirm copies the cloud values into the text fields and sets isfromcloud to "1".
        assertEquals("广东省深圳市1", c.getString("provincetxt") + c.getString("citytxt") + c.getString("isfromcloud"));
        DynamicObject l = ORM.get("bd_bebank", local.getPkValue());
        // local keeps its own text, and isfromcloud stays null.
        assertEquals("pcnull", l.getString("provincetxt") + l.getString("citytxt") + l.getString("isfromcloud"));
    }
}
