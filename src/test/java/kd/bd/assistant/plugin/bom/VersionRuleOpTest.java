/*
 * Exercises the save, submit, disable and enable operations of the BOM version rule entity against
 * a store that is emptied before each test. `rule` builds an unsaved, enabled rule with three
 * default flags and one version row per string. `stored` writes it with `SaveServiceHelper`
 * instead of through an operation, so it serves only as seed data. `run` executes a named
 * operation and keeps only the error and validation messages, so an empty list means the operation
 * passed every check.
 */
package kd.bd.assistant.plugin.bom;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class VersionRuleOpTest {
    static final String E = "bd_bomversionrule_new";

    @BeforeEach
    void clear() {
        // Every test starts from an empty store, because rules saved by an earlier test would
        // otherwise count as other default rules here.
        ORM.clear();
    }

    /**
     * `a`, `b` and `c` fill `isdefault`, `isdefaultroute` and `isdefaultprograme` in that order,
     * and each extra string adds one `entryentity` row with that version text.
     */
    static DynamicObject rule(String number, boolean a, boolean b, boolean c, String... versions) {
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject(E);
        r.set("number", number);
        // New rules start enabled; the second test sets "0" on one rule so that it stops counting
        // as a holder of a default.
        r.set("enable", "1");
        r.set("isdefault", a);
        r.set("isdefaultroute", b);
        r.set("isdefaultprograme", c);
        for (String v : versions) {
            r.getDynamicObjectCollection("entryentity").addNew().set("version", v);
        }
        return r;
    }

    static DynamicObject stored(DynamicObject r) {
        SaveServiceHelper.save(new DynamicObject[] {r});
        return r;
    }

    static List<String> run(String op, DynamicObject... rules) {
        List<String> msgs = new ArrayList<>();
        // The option is passed as null, and messages are kept in the order the result reports
        // them, which is why later tests can read only the first one.
        for (OperateErrorInfo e : OperationServiceHelper.executeOperate(op, E, rules, null).getAllErrorOrValidateInfo()) {
            msgs.add(e.getMessage());
        }
        return msgs;
    }

    @Test
    void saveMovesDefaultsToTheNewRule() {
        // R1 holds the BOM and route defaults and R0 holds the `isdefaultprograme` default, so
        // saving R2 as the BOM default is expected to take over only R1's `isdefault`.
        DynamicObject r1 = stored(rule("R1", true, true, false, "V1"));
        stored(rule("R0", false, false, true));
        DynamicObject r2 = rule("R2", true, false, false, "V1");
        assertEquals(new ArrayList<>(), run("save", r2));
        // R1 is reloaded by key to read what R2's save wrote to the store, and its route flag must
        // survive, so defaults move one flag at a time.
        DynamicObject old = BusinessDataServiceHelper.loadSingle(r1.getPkValue(), E);
        assertFalse(old.getBoolean("isdefault"));
        assertTrue(old.getBoolean("isdefaultroute"));
        assertTrue(BusinessDataServiceHelper.loadSingle(r2.getPkValue(), E).getBoolean("isdefault"));
    }

    @Test
    void onlyTheFirstMissingDefaultIsReported() {
        // R2 holds a `isdefaultprograme` default but is disabled, so it must not count as another
        // default when R1 gives up all three of its flags.
        DynamicObject r1 = stored(rule("R1", true, true, true));
        DynamicObject off = rule("R2", false, false, true);
        off.set("enable", "0");
        stored(off);
        r1.set("isdefault", false);
        r1.set("isdefaultroute", false);
        r1.set("isdefaultprograme", false);
        // With all three flags cleared, only one message is expected, the one about the BOM type,
        // so the checks stop at the first missing default.
        List<String> msgs = run("save", r1);
        assertEquals(1, msgs.size());
        assertTrue(msgs.get(0).startsWith("不存在其他默认BOM类型"));
        r1.set("isdefault", true);
        // After the BOM flag is restored, the next message concerns the route type, and `submit`
        // is used here to show that the same check runs on submit.
        assertTrue(run("submit", r1).get(0).startsWith("不存在其他默认工艺路线类型"));
        r1.set("isdefaultroute", true);
        // After the route flag is also restored, only the `isdefaultprograme` check remains, and
        // the disabled R2 still does not satisfy it.
        assertTrue(run("save", r1).get(0).startsWith("不存在其他默认产品配方类型"));
    }

    @Test
    void usedVersionTextCannotChange() {
        DynamicObject r1 = stored(rule("R1", true, true, true, "V1", "V2", "V3"));
        // A `bd_bomversion_new` record refers to R1 and to its second version row (V2), which
        // makes that row count as used.
        DynamicObject used = BusinessDataServiceHelper.newDynamicObject("bd_bomversion_new");
        used.set("bomversionrule", r1);
        used.set("versionname", r1.getDynamicObjectCollection("entryentity").get(1));
        SaveServiceHelper.save(new DynamicObject[] {used});
        // Row 0 (V1) has no reference, so changing its text to V1a passes.
        r1.getDynamicObjectCollection("entryentity").get(0).set("version", "V1a");
        assertEquals(new ArrayList<>(), run("save", r1));
        r1.getDynamicObjectCollection("entryentity").get(1).set("version", "V2a");
        // Changing the used row at index 1 is refused, and the message numbers that row from one,
        // as "第2条分录".
        assertTrue(run("save", r1).get(0).startsWith("第2条分录: 存在引用不能被修改"));
    }

    @Test
    void defaultRuleCannotBeDisabledAndEnableTakesDefaults() {
        DynamicObject r1 = stored(rule("R1", true, true, true));
        DynamicObject r2 = stored(rule("R2", false, false, false));
        // Disabling R1, which holds all three defaults, is refused, and the message is compared
        // exactly, including its trailing newline.
        assertEquals("默认版本规则不允许禁用。\n", run("disable", r1).get(0));
        assertEquals(new ArrayList<>(), run("disable", r2));
        // R2 is disabled, gets the route flag, and is then enabled; enabling is expected to move
        // the route default away from R1 while R1 keeps its BOM default.
        r2.set("isdefaultroute", true);
        assertEquals(new ArrayList<>(), run("enable", r2));
        DynamicObject r1now = BusinessDataServiceHelper.loadSingle(r1.getPkValue(), E);
        assertTrue(r1now.getBoolean("isdefault") && !r1now.getBoolean("isdefaultroute"));
    }
}
