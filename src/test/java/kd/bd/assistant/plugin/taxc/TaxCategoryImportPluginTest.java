/*
 * Tests the import of tax categories (`bd_taxcategory`). Each row must name an existing taxation
 * system and a tax area that is usable today and belongs to that system's country. Preset system
 * categories are refused on override-style imports but not on plain new imports. `seed` builds one
 * country CN with system TS1, a preset category SYS01, and tax areas covering each way an area can
 * fail. `run` imports with the given `importtype` and returns the logger for key "f".
 */
package kd.bd.assistant.plugin.taxc;

import static kd.bd.assistant.plugin.basedata.Seed.rec;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.*;

import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.orm.ORM;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TaxCategoryImportPluginTest {

    /** flags: group enabled, enabled, system data; start and end in days from now. */
    static void area(String group, DynamicObject country, String flags, int start, Integer end) {
        // One day is 86,400,000 ms, so a start of -1 is yesterday, and an end of null leaves the
        // area open-ended.
        long now = System.currentTimeMillis(), day = 86400000L;
        // A flags value of "110" means an enabled group, an enabled area and `issystem` "0";
        // `substring(2)` takes all characters after the second.
        rec("bastax_taxarea", "group", rec("bastax_taxareagroup", "number", group, "enable", flags.substring(0, 1)),
                "country", country, "enable", flags.substring(1, 2), "issystem", flags.substring(2),
                "startdate", new Date(now + start * day), "enddate", end == null ? null : new Date(now + end * day));
    }

    static JSONObject ref(String number) {
        return number == null ? null : new JSONObject().fluentPut("number", number);
    }

    static JSONObject row(String number, String sys, String area) {
        return new JSONObject().fluentPut("number", number).fluentPut("taxationsysid", ref(sys)).fluentPut("taxarea", ref(area));
    }

    static ImportLogger run(String type, JSONObject... rows) {
        return BatchImportPlugin.run("bd_taxcategory", Collections.singletonMap("importtype", type),
                Collections.singletonList("f"), Arrays.asList(rows)).getLogger("f");
    }

    @BeforeEach
    void seed() {
        ORM.clear();
        DynamicObject cn = rec("bd_country", "number", "CN");
        rec("bd_taxationsys", "number", "TS1", "countryid", cn);
        rec("bd_taxcategory", "number", "SYS01", "issystem", "1");
        area("G1", cn, "111", -1, null);
        // G2 ends tomorrow, so it is still valid today, while OLD has already ended and NEW has
        // not started yet.
        area("G2", cn, "111", -1, 1);
        area("OLD", cn, "111", -2, -1);
        area("NEW", cn, "111", 1, null);
        // OFF has a disabled group, DIS is itself disabled, and USR is not system data. HK belongs
        // to a country other than TS1's CN.
        area("OFF", cn, "011", -1, null);
        area("DIS", cn, "101", -1, null);
        area("USR", cn, "110", -1, null);
        area("HK", rec("bd_country", "number", "HK"), "111", -1, null);
    }

    @Test
    void overrideImportSavesValidRowsAndRefusesOthers() {
        // Rows are logged from index 4, so T01 passes as row 4. The preset SYS01, the missing
        // system, the unknown system XX and the missing area fail as rows 5 to 8.
        ImportLogger log = run("override", row("T01", "TS1", "G1"), row("SYS01", "TS1", "G1"),
                row("T02", null, "G1"), row("T03", "XX", "G1"), row("T04", "TS1", null));
        assertEquals("[5, 6, 7, 8]", log.failed.toString());
        assertEquals("SYS01: 系统预设数据不可修改。", log.messages.get(5).get(0));
        // The seeded SYS01 and the imported T01 are the only categories stored.
        assertEquals(2, ORM.keys("bd_taxcategory").size());
    }

    @Test
    void taxAreaMustBeValidTodayAndPresetOnlyGuardedOnOverride() {
        // In a new import, SYS01 (row 4) and T1 on G2 (row 5) pass. T2 to T7 (rows 6 to 11) fail
        // on the old, not-yet-started, group-disabled, disabled, non-system and foreign-country
        // areas.
        ImportLogger log = run("new", row("SYS01", "TS1", "G1"), row("T1", "TS1", "G2"), row("T2", "TS1", "OLD"),
                row("T3", "TS1", "NEW"), row("T4", "TS1", "OFF"), row("T5", "TS1", "DIS"), row("T6", "TS1", "USR"),
                row("T7", "TS1", "HK"));
        assertEquals("[6, 7, 8, 9, 10, 11]", log.failed.toString());
        assertEquals("有效期内税收辖区数据不存在:HK。", log.messages.get(11).get(0));
        // The "overridenew" import guards the preset as well, so SYS01 fails as row 4.
        assertEquals(Collections.singleton(4), run("overridenew", row("SYS01", "TS1", "G1")).failed);
        // The seeded SYS01 plus the two rows accepted by the new import make three keys.
        assertEquals(3, ORM.keys("bd_taxcategory").size());
    }
}
