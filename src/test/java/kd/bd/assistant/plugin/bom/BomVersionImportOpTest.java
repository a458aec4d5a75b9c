/*
 * Tests the batch import of bd_bomversion_new, which reads rule and version keys from workbook
 * files, fills the static maps in BomVersionImportConst, sets the stored rule and version on each
 * JSON row, and then saves. rule stores rules, sheet writes worksheets and row builds a JSON row
 * the way the host hands it on. The checks cover the maps after the run, the per-file loggers and
 * the stored versions.
 */
package kd.bd.assistant.plugin.bom;

import static kd.bd.assistant.plugin.basedata.Seed.rec;
import static kd.bd.assistant.plugin.constant.BomVersionImportConst.*;
import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSONObject;
import java.io.*;
import java.nio.file.*;
import java.sql.Date;
import java.util.*;
import java.util.stream.Collectors;
import org.apache.poi.xssf.usermodel.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BomVersionImportOpTest {
    /**
     * JUnit gives each test a fresh directory for the two files.
     */
    @TempDir
    Path dir;

    /**
     * Versions become entry rows in the given order; the date check is always on.
     */
    static DynamicObject rule(String number, String name, String... versions) {
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject("bd_bomversionrule_new");
        r.set("number", number);
        r.set("name", name);
        r.set("ischeckdate", true);
        for (String v : versions) {
            r.getDynamicObjectCollection("entryentity").addNew().set("version", v);
        }
        SaveServiceHelper.save(new DynamicObject[] {r});
        return r;
    }

    /** A sheet of these rows: a number gives a numeric cell, null no cell. */
    static void sheet(XSSFWorkbook wb, Object[]... rows) {
        // Each call adds a new sheet; the rows start at index 0.
        XSSFSheet s = wb.createSheet();
        for (int i = 0; i < rows.length; i++) {
            XSSFRow r = s.createRow(i);
            for (int j = 0; j < rows[i].length; j++) {
                if (rows[i][j] instanceof Number) {
                    r.createCell(j).setCellValue(((Number) rows[i][j]).doubleValue());
                } else if (rows[i][j] != null) {
                    r.createCell(j).setCellValue((String) rows[i][j]);
                }
            }
        }
    }

    /** A row as the host hands it on: the rule by number or name, the version by its text, the material with its id. */
    static JSONObject row(DynamicObject material, String ruleKey, String rule, String version, String effect) {
        // The version text doubles as the name, the type is "A" and the invalid date is fixed at
        // 12-31.
        return new JSONObject().fluentPut("material", new JSONObject().fluentPut("id", material.getPkValue()).fluentPut("number", material.getString("number")))
                .fluentPut("bomversionrule", new JSONObject().fluentPut(ruleKey, rule)).fluentPut("versionname", new JSONObject().fluentPut("version", version))
                .fluentPut("name", version).fluentPut("type", "A").fluentPut("effectdate", Date.valueOf("2024-" + effect)).fluentPut("invaliddate", Date.valueOf("2024-12-31"));
    }

    @BeforeEach
    void clear() {
        ORM.clear();
    }

    @Test
    void importSetsStoredRuleAndVersionAndSaveChecksThem() throws IOException {
        DynamicObject br1 = rule("BR-1", "Rule one", "x1", "x2", "x3");
        DynamicObject br2 = rule("BR-2", "Rule two", "x3");
        rule("BR-3", "Rule three", "x3");
        rule("7", "Rule seven", "2");
        DynamicObject m1 = rec("bd_material", "number", "M1");
        DynamicObject m2 = rec("bd_material", "number", "M2");
        // Stored x1 for M1 under BR-1 is effective from 06-01; the fourth row, x3 from 05-01, is
        // checked against it.
        DynamicObject x1 = rec("bd_bomversion_new", "material", m1, "bomversionrule", br1, "type", "A", "name", "x1",
                "versionname", br1.getDynamicObjectCollection("entryentity").get(0),
                "effectdate", Date.valueOf("2024-06-01"), "invaliddate", Date.valueOf("2024-12-31"));
        // A stale key whose absence after the run shows the map is cleared.
        bomVersionIDMap.put("old", 1L);
        String[] h = {"", "", "", ""};
        XSSFWorkbook wb = new XSSFWorkbook();
        // Rows 0, 1 and 3 are blank, row 2 holds the field keys, and data starts at row 4. The
        // four data rows match the four JSON rows.
        sheet(wb, h, h, new String[] {"material.number", "bomversionrule.number", "bomversionrule.name", "versionname.version"}, h,
                new String[] {"M1", "BR-1", "", "x2"}, new String[] {"M2", "", "Rule two", "x3"},
                new String[] {"M2", "", "Rule two", "x2"}, new String[] {"M1", "BR-1", "", "x3"});
        // BR-3 appears only here, by name, and its keys are not expected in the rule map. BR-1
        // appears only by number yet is expected under both its number and its name.
        sheet(wb, h, h, new String[] {"bomversionrule.name", "versionname.version"}, h, new String[] {"Rule three", "x3"});
        // Numeric cells 7 and 2 are expected to yield the keys "7_number" and "7:2".
        sheet(wb, h, h, new Object[] {null, "bomversionrule.number", "versionname.version"}, h, new Object[] {null, 7, 2});
        String good = dir.resolve("good.xlsx").toString();
        // A small text file, not a workbook; its logger is expected to report the parse failure.
        String bad = Files.write(dir.resolve("bad.xlsx"), "no".getBytes()).toString();
        try (OutputStream out = new FileOutputStream(good)) {
            wb.write(out);
        }
        BatchImportPlugin.ImportContext ctx = BatchImportPlugin.run("bd_bomversion_new", new HashMap<>(), Arrays.asList(good, bad),
                Arrays.asList(row(m1, "number", "BR-1", "x2", "07-01"), row(m2, "name", "Rule two", "x3", "01-01"),
                        row(m2, "name", "Rule two", "x2", "01-01"), row(m1, "number", "BR-1", "x3", "05-01")));

        assertFalse(bomVersionIDMap.containsKey("old"));
        assertEquals(new TreeSet<>(Arrays.asList("BR-1_number", "Rule one_name", "BR-2_number", "Rule two_name", "7_number", "Rule seven_name")),
                new TreeSet<>(bomVersionRuleIDMap.keySet()));
        assertNotNull(bomVersionIDMap.get("7:2"));
        ImportLogger log = ctx.getLogger(good);
        // Keys follow sheet row indexes. Row 6 (M2, Rule two, x2) fails because that rule has no
        // x2. Row 7 (M1, x3 from 05-01) fails because it is not later than stored x1.
        assertEquals("{6=[版本规则[]中不存在版本[x2]，请修改。], 7=[物料“M1”当前版本“x3”的生效时间≤低版本“x1”，请修改。]}", log.messages.toString());
        assertEquals("解析异常，请查日志分析。", ctx.getLogger(bad).messages.get(0).get(0));
        // Reads every stored version except the seeded x1.
        List<String> stored = QueryServiceHelper.query("bd_bomversion_new", "id,bomversionrule,versionname.id e,versionname.version v", null)
                .stream().filter(v -> !v.get("id").equals(x1.getPkValue()))
                .map(v -> v.get("bomversionrule") + ":" + v.get("e") + ":" + v.get("v")).collect(Collectors.toList());
        // Both saved rows point at the stored rule and its matching entry row: BR-1's second row
        // for x2 and BR-2's only row for x3.
        assertEquals(Arrays.asList(br1.getPkValue() + ":" + br1.getDynamicObjectCollection("entryentity").get(1).getPkValue() + ":x2",
                br2.getPkValue() + ":" + br2.getDynamicObjectCollection("entryentity").get(0).getPkValue() + ":x3"), stored);
    }
}
