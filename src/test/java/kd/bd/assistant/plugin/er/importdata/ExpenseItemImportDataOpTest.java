/*
 * Tests the import of expense items. Each item's parent and level follow from its dotted number
 * and create org, and rows whose references cannot be resolved are dropped with a message per row.
 * `row` builds one import row with number, `relbilltype` and create org by number. `item` loads a
 * stored item by its number.
 */
package kd.bd.assistant.plugin.er.importdata;

import static kd.bd.assistant.plugin.basedata.Seed.rec;
import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSONObject;
import java.util.*;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import org.junit.jupiter.api.Test;

class ExpenseItemImportDataOpTest {

    static JSONObject row(String number, String org, String billTypes) {
        return new JSONObject().fluentPut("number", number).fluentPut("relbilltype", billTypes)
                .fluentPut("createorg", new JSONObject().fluentPut("number", org));
    }

    static DynamicObject item(String number) {
        return BusinessDataServiceHelper.loadSingle("er_expenseitemedit", null, new QFilter("number", "=", number).toArray());
    }

    @Test
    void importDerivesParentAndLevelAndDropsRowsWithMessages() {
        ORM.clear();
        DynamicObject o1 = rec("bos_org", "number", "O1");
        rec("er_billtype", "name", "A");
        // Item 01 at O1 with level 1 is the parent that 01.01 should find.
        DynamicObject parent = rec("er_expenseitemedit", "number", "01", "level", 1, "createorg", o1);
        // Item 02 belongs to org O2, so the row 02.01 at O1 finds no parent.
        rec("er_expenseitemedit", "number", "02", "level", 1, "createorg", rec("bos_org", "number", "O2"));
        // Two items numbered 03 exist, so the row 03.01 meets a duplicate parent.
        rec("er_expenseitemedit", "number", "03", "level", 2, "createorg", o1);
        rec("er_expenseitemedit", "number", "03", "level", 2, "ctrlstrategy", "5");
        JSONObject wrongParent = row("01.02", "O1", null).fluentPut("parent", new JSONObject().fluentPut("number", "09"));
        // Rows are logged from index 4, so 01.01 is row 4, 05 is row 5, and the five later rows
        // are rows 6 to 10. Those five are the ones expected to fail: an unknown explicit parent
        // 09, an unknown org OX, no parent found, a duplicate parent, and an unknown bill type X.
        ImportLogger log = BatchImportPlugin.run("er_expenseitemedit", new HashMap<>(), Collections.emptyList(), Arrays.asList(
                row("01.01", "O1", "A"), row("05", "O1", null), wrongParent, row("01.03", "OX", null),
                row("02.01", "O1", null), row("03.01", "O1", null), row("06", "O1", "A;X"))).getLogger("");
        assertEquals(new HashSet<>(Arrays.asList(6, 7, 8, 9, 10)), log.failed);
        String[] expected = {"\"09\"", "OX", "未找到上级费用项目", "重复", "单据类型\"X\""};
        // Only the first message of each failed row is checked, and only for a fragment, in the
        // same order as the rows.
        for (int i = 0; i < 5; i++) assertTrue(log.messages.get(i + 6).get(0).contains(expected[i]), expected[i]);
        // 01.01 gets level 2, which is its parent's level 1 plus 1, and points to item 01. The
        // undotted 05 stays at level 1.
        assertEquals(2, item("01.01").getInt("level"));
        assertEquals(parent.getPkValue(), item("01.01").get("parent_id"));
        assertEquals(1, item("05").getInt("level"));
        // The four seeded items plus the two accepted rows make six.
        assertEquals(6, ORM.find("er_expenseitemedit", null, null).size());
    }
}
