/*
 * Tests the bd_bomversion_new save validator. seed stores rule R1, with the date check on and
 * versions V1, V2, V3 in that order, plus material M01 and group G1. ver builds unsaved versions
 * with 2024 dates. save prefixes each message with the index of its entity among the arguments, so
 * the tests can tell which version failed.
 */
package kd.bd.assistant.plugin.bom;

import static kd.bd.assistant.plugin.basedata.Seed.*;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BOMVersionSaveValidatorNewTest {
    DynamicObject rule, m01, g1;

    @BeforeEach
    void seed() {
        ORM.clear();
        rule = obj("bd_bomversionrule_new", "number", "R1");
        rule.set("ischeckdate", true);
        for (int i = 1; i <= 3; i++) {
            DynamicObject e = rule.getDynamicObjectCollection("entryentity").addNew();
            e.set("version", "V" + i);
        }
        SaveServiceHelper.save(new DynamicObject[] {rule});
        m01 = rec("bd_material", "number", "M01");
        g1 = rec("bd_materialgroup", "number", "G1");
    }

    /**
     * versionname is set only when name matches a rule row; null or "V9" leaves it unset. Dates
     * are given as "MM-DD".
     */
    DynamicObject ver(String type, DynamicObject mat, DynamicObject grp, String name, String eff, String inv) {
        DynamicObject v = BusinessDataServiceHelper.newDynamicObject("bd_bomversion_new");
        v.set("type", type);
        v.set("material", mat);
        v.set("materialgroup", grp);
        v.set("bomversionrule", rule);
        v.set("name", name);
        for (DynamicObject e : rule.getDynamicObjectCollection("entryentity")) {
            if (e.getString("version").equals(name)) {
                v.set("versionname", e);
            }
        }
        v.set("effectdate", eff == null ? null : Date.valueOf("2024-" + eff));
        v.set("invaliddate", inv == null ? null : Date.valueOf("2024-" + inv));
        return v;
    }

    static List<String> save(DynamicObject... vs) {
        List<String> msgs = new ArrayList<>();
        for (OperateErrorInfo e : OperationServiceHelper.executeOperate("save", "bd_bomversion_new", vs, null).getAllErrorOrValidateInfo()) {
            msgs.add(Arrays.asList(vs).indexOf(e.getDataEntity()) + ":" + e.getMessage());
        }
        return msgs;
    }

    @Test
    void versionsOfAMaterialFollowTheRuleOrder() {
        // V1 (Jan) and V3 (Jul), saved together, pass. The built number joins material, rule,
        // "bom" and version for type "A".
        DynamicObject v1 = ver("A", m01, null, "V1", "01-01", "12-31");
        assertEquals(new ArrayList<>(), save(v1, ver("A", m01, null, "V3", "07-01", "12-31")));
        assertEquals("M01-R1-bom-V1", BusinessDataServiceHelper.loadSingle(v1.getPkValue(), "bd_bomversion_new").getString("number"));
        // V2 at 01-01 equals V1's effective date and V2 at 07-01 equals V3's, so equal dates are
        // refused on both sides.
        assertEquals(Arrays.asList("0:物料“M01”当前版本“V2”的生效时间≤低版本“V1”，请修改。",
                "1:物料“M01”当前版本“V2”的生效时间≥高版本“V3”，请修改。"),
                save(ver("A", m01, null, "V2", "01-01", "12-31"), ver("A", m01, null, "V2", "07-01", "12-31")));
        DynamicObject m02 = rec("bd_material", "number", "M02");
        // V2 at 03-01 fits between them. Another material and type "B" are checked apart from
        // M01's type "A" versions.
        assertEquals(new ArrayList<>(), save(ver("A", m01, null, "V2", "03-01", "12-31"),
                ver("A", m02, null, "V2", "01-01", "12-31"), ver("B", m01, null, "V2", "01-01", "12-31")));
    }

    @Test
    void requiredFieldsAndBuiltNumber() {
        DynamicObject noRule = ver("A", m01, null, "V1", "01-01", "12-31");
        noRule.set("bomversionrule", null);
        DynamicObject route = ver("B", null, g1, "V2", "05-01", "05-01");
        // Index 7 has its effective date after its invalid date. The route at index 8 has equal
        // dates and draws no message.
        assertEquals(Arrays.asList("0:请填写物料。", "1:工艺路线版本不允许同时录入物料和物料控制组。", "2:请填写版本规则。",
                "3:请填写版本。", "4:版本规则[R1]中不存在版本[V9]，请修改。", "5:请填写生效时间。", "6:请填写失效时间。",
                "7:生效时间必须小于失效时间。"),
                save(ver("A", null, null, "V1", "01-01", "12-31"), ver("B", m01, g1, "V1", "01-01", "12-31"), noRule,
                        ver("A", m01, null, null, "01-01", "12-31"), ver("A", m01, null, "V9", "01-01", "12-31"),
                        ver("A", m01, null, "V1", null, "12-31"), ver("A", m01, null, "V1", "01-01", null),
                        ver("A", m01, null, "V1", "02-01", "01-01"), route));
        // The number is built for type "B" from the group, the rule, "route" and the version.
        assertEquals("G1-R1-route-V2", route.getString("number"));
        // V1 at 06-01 is not earlier than the stored route V2 at 05-01.
        assertEquals(Arrays.asList("0:物料控制组“G1”当前版本“V1”的生效时间≥高版本“V2”，请修改。"),
                save(ver("B", null, g1, "V1", "06-01", "12-31")));
    }

    @Test
    void ruleWithoutDateCheckIsReadFromStore() {
        rule.set("ischeckdate", false);
        SaveServiceHelper.save(new DynamicObject[] {rule});
        assertEquals(new ArrayList<>(), save(ver("A", m01, null, "V2", "03-01", "12-31")));
        // A bare rule with only id, number and rows; the next save still passes, so the stored
        // unchecked flag is used.
        DynamicObject bare = new DynamicObject(new DynamicObjectType("bd_bomversionrule_new"));
        bare.set("id", rule.getPkValue());
        bare.set("number", "R1");
        bare.set("entryentity", rule.getDynamicObjectCollection("entryentity"));
        rule = bare;
        assertEquals(new ArrayList<>(), save(ver("A", m01, null, "V1", "05-01", "12-31")));
    }
}
