/*
 * Tests three paths around bd_finorginfo: the "resin" operation on bd_bebank that creates
 * financial-institution records from banks, the save rule tying province and city to the country,
 * and the delete of tree nodes. run passes primary keys, so every record it touches must already
 * be stored, which Seed.rec does. clear() empties both the store and the recorded dispatch calls,
 * because the delete test counts those calls.
 */
package kd.bd.assistant.plugin.basedata;

import static kd.bd.assistant.plugin.basedata.Seed.*;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class FinTreeAndResInTest {

    @BeforeEach
    void clear() {
        ORM.clear();
        DispatchServiceHelper.CALLS.clear();
    }

    /**
     * Only primary keys are handed over, so the operation works on the stored records, not on
     * these objects.
     */
    private static OperationResult run(String op, String entity, DynamicObject... objs) {
        Object[] pks = Arrays.stream(objs).map(DynamicObject::getPkValue).toArray();
        return OperationServiceHelper.executeOperate(op, entity, pks, OperateOption.create());
    }

    @Test
    void resourceInCreatesFinOrgPerBankRowOnce() {
        DynamicObject cate = rec("bd_bankcate", "number", "102", "name", "中国工商银行", "logo", "icbc.png");
        DynamicObject type = rec("bd_finorgtype", "type", "0");
        DynamicObject city = rec("bd_admindivision", "name", "北京市");
        // byName's name starts with the category name, while its union number 999 matches no
        // category. byCode's union number starts with 102, and none matches neither. Below,
        // infos[0] gets the category, infos[1] the logo and infos[2] no bank_cate.
        DynamicObject byName = rec("bd_bebank", "name", "中国工商银行北京分行", "union_number", "999",
                "country", rec("bd_country", "number", "CN"), "province", city, "city", city);
        DynamicObject byCode = rec("bd_bebank", "name", "工行上海分行", "union_number", "102290000001");
        DynamicObject none = rec("bd_bebank", "name", "Other Bank", "union_number", "555");

        // One success and one bd_finorginfo per bank; the assertions read infos in input order.
        assertEquals(3, run("resin", "bd_bebank", byName, byCode, none).getSuccessPkIds().size());
        DynamicObject[] infos = BusinessDataServiceHelper.load("bd_finorginfo", null, null);
        assertEquals(3, infos.length);
        DynamicObject first = infos[0];
        assertEquals(byName.getPkValue(), first.get("bebank"));
        assertEquals("中国工商银行北京分行", first.getString("name"));
        assertEquals(city.getPkValue(), first.getDynamicObject("city").getPkValue());
        assertEquals(type.getPkValue(), first.getDynamicObject("finorgtype").getPkValue());
        // Each imported record starts with status "C" and enabled.
        assertEquals("C", first.getString("status"));
        assertTrue(first.getBoolean("enable"));
        assertEquals(cate.getPkValue(), first.getDynamicObject("bank_cate").getPkValue());
        assertEquals("icbc.png", infos[1].getString("logo"));
        assertNull(infos[2].get("bank_cate"));
        // One business log per imported record, with the financial-institution entity as bizobj.
        DynamicObject[] logs = BusinessDataServiceHelper.load("bd_bizlog", null, null);
        assertEquals(3, logs.length);
        assertEquals("bd_finorginfo", logs[0].getString("bizobj"));
        assertTrue(logs[0].getString("opdescription").matches("编号.*, 资源引入成功"));

        // A second import of the same bank fails with the already-imported message and adds no
        // record.
        OperationResult again = run("resin", "bd_bebank", byCode);
        assertTrue(again.getSuccessPkIds().isEmpty());
        assertEquals("“工行上海分行”已引入金融机构，不能重复引入。", again.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals(3, BusinessDataServiceHelper.load("bd_finorginfo", null, null).length);
        // a refused save stops the import with its reason
        DynamicObject cn = rec("bd_bebank", "name", "CN bank", "country", rec("bd_country", "number", "CN"));
        // A CN bank without province and city fails the financial-institution save. The import
        // throws a KDBizException whose message joins both reasons with ";".
        assertEquals("省份字段不允许为空，请确认。;城市字段不允许为空，请确认。", assertThrows(KDBizException.class, () -> run("resin", "bd_bebank", cn)).getMessage());
    }

    @Test
    void saveNeedsAdminDivisionByCountry() {
        DynamicObject cn = rec("bd_country", "number", "CN");
        DynamicObject mo = rec("bd_country", "number", "MO");
        DynamicObject place = rec("bd_admindivision", "name", "p");
        String e = "bd_finorginfo";
        // These pass: CN with province and city, HK with only a city, and US with neither.
        assertEquals(Arrays.asList(), errors("save", e, obj(e, "country", cn, "province", place, "city", place),
                obj(e, "country", rec("bd_country", "number", "HK"), "city", place), obj(e, "country", rec("bd_country", "number", "US"))));
        // Trace: CN with only a province needs a city; CN with nothing needs both; MO with a
        // province still needs a city.
        assertEquals(Arrays.asList("城市字段不允许为空，请确认。", "省份字段不允许为空，请确认。", "城市字段不允许为空，请确认。", "城市字段不允许为空，请确认。"),
                errors("save", e, obj(e, "country", cn, "province", place), obj(e, "country", cn), obj(e, "country", mo, "province", place)));
        // Only the three records that passed are stored.
        assertEquals(3, ORM.keys(e).size());
    }

    @Test
    void deleteKeepsNodesWithChildrenAndMarksEmptiedParentLeaf() {
        // Tree: R has children A and B, and A has the child A1.
        DynamicObject root = rec("bd_finorginfo", "number", "R", "is_leaf", false);
        DynamicObject a = rec("bd_finorginfo", "number", "A", "parent", root, "is_leaf", false);
        DynamicObject b = rec("bd_finorginfo", "number", "B", "parent", root, "is_leaf", true);
        DynamicObject a1 = rec("bd_finorginfo", "number", "A1", "parent", a, "is_leaf", true);

        // A keeps its child A1, so A is refused and with it R, whose child A stays.
        OperationResult refused = run("delete", "bd_finorginfo", root, a);
        // Nothing is deleted, two messages are returned and no dispatch call is made.
        assertTrue(refused.getSuccessPkIds().isEmpty());
        assertEquals(2, refused.getAllErrorOrValidateInfo().size());
        assertTrue(DispatchServiceHelper.CALLS.isEmpty());

        // With A1 in the same batch, A has no remaining child and can be deleted. R is left as the
        // only node and becomes a leaf.
        assertEquals(3, run("delete", "bd_finorginfo", a1, a, b).getSuccessPkIds().size());
        assertEquals(Arrays.asList((Object) root.getPkValue()), ORM.keys("bd_finorginfo"));
        assertTrue(ORM.get("bd_finorginfo", root.getPkValue()).getBoolean("is_leaf"));
        assertEquals(1, DispatchServiceHelper.CALLS.size());
        // One dispatch call to syncFinOrgService.deleteFinOrg carries the deleted numbers in input
        // order.
        assertEquals(Arrays.asList("tmc", "tmbrm", "syncFinOrgService", "deleteFinOrg", Arrays.asList("A1", "A", "B")),
                DispatchServiceHelper.CALLS.get(0));
    }
}
