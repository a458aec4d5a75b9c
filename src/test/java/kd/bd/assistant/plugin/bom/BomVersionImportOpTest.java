package kd.bd.assistant.plugin.bom;

import static kd.bd.assistant.plugin.constant.BomVersionImportConst.*;
import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSONObject;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import org.apache.poi.xssf.usermodel.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BomVersionImportOpTest {
    @TempDir
    Path dir;

    static long rule(String number, String name, String... versions) {
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject("bd_bomversionrule_new");
        r.set("number", number);
        r.set("name", name);
        for (String v : versions) {
            r.getDynamicObjectCollection("entryentity").addNew().set("version", v);
        }
        SaveServiceHelper.save(new DynamicObject[] {r});
        return (Long) r.getPkValue();
    }

    static void sheet(XSSFWorkbook wb, String[]... rows) {
        XSSFSheet s = wb.createSheet();
        for (int i = 0; i < rows.length; i++) {
            XSSFRow r = s.createRow(i);
            for (int j = 0; j < rows[i].length; j++) {
                r.createCell(j).setCellValue(rows[i][j]);
            }
        }
    }

    static JSONObject row(long ruleId, String version) {
        JSONObject rule = JSONObject.parseObject("{'number':'R01','entryentity':[{'version':'V1'}]}");
        rule.put("id", ruleId);
        JSONObject r = JSONObject.parseObject("{'type':'A','material':{'number':'M01'}}");
        r.put("bomversionrule", rule);
        r.put("name", version);
        r.put("effectdate", new Date());
        r.put("invaliddate", new Date());
        return r;
    }

    @BeforeEach
    void clear() {
        ORM.clear();
    }

    @Test
    void importFillsLookupsAndSavesRows() throws IOException {
        long r01 = rule("R01", "Std", "V1", "V2");
        long r02 = rule("R02", "Std2", "V2");
        rule("R03", "Std3", "V1");
        bomVersionIDMap.put("old", 1L);
        String[] h = {"", "", "", ""};
        XSSFWorkbook wb = new XSSFWorkbook();
        sheet(wb, h, h, new String[] {"name", "bomversionrule.number", "bomversionrule.name", "versionname.version"},
                h, new String[] {"V1", "R01", "", "V1"}, new String[] {"V2", "", "Std2", "V2"});
        sheet(wb, h, h, new String[] {"bomversionrule.name", "versionname.version"}, h, new String[] {"Std3", "V1"});
        String good = dir.resolve("good.xlsx").toString();
        String bad = Files.write(dir.resolve("bad.xlsx"), "no".getBytes()).toString();
        try (OutputStream out = new FileOutputStream(good)) {
            wb.write(out);
        }
        BatchImportPlugin.ImportContext ctx = BatchImportPlugin.run("bd_bomversion_new", new HashMap<>(),
                Arrays.asList(good, bad), Arrays.asList(row(r01, "V1"), row(r01, "V9")));

        assertEquals(new TreeSet<>(Arrays.asList("R01:V1", "Std:V1", "R01:V2", "Std:V2", "R02:V2", "Std2:V2")),
                bomVersionIDMap.keySet());
        assertEquals(bomVersionIDMap.get("R01:V1"), bomVersionIDMap.get("Std:V1"));
        assertEquals(new TreeSet<>(Arrays.asList("R01_number", "Std_name", "R02_number", "Std2_name")),
                bomVersionRuleIDMap.keySet());
        assertEquals(r02, bomVersionRuleIDMap.get("Std2_name").getLong("id"));
        ImportLogger log = ctx.getLogger(good);
        assertEquals("{5=[版本规则[R01]中不存在版本[V9]，请修改。]}", log.messages.toString());
        assertEquals("解析异常，请查日志分析。", ctx.getLogger(bad).messages.get(0).get(0));
        assertEquals(1, BusinessDataServiceHelper.load("bd_bomversion_new", "id", null).length);
    }
}
