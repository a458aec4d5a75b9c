/*
 * Imports er_reimbursesetting rows through BatchImportPlugin.run and reads er_reimbursesettingrel
 * back as sorted user+company+level strings. The seed makes companies C1 and C2 enabled and C3
 * disabled, department D1 under C1 and D2 under C2, and levels L1 (created by C1), L2
 * (ctrlstrategy 5) and L3 (disabled). It makes users U1 with posts in D1 and D2, U2 in D1, and U3
 * in D1 whose setting is already audited. The tests cover stored relations under the override
 * modes, the fields offered for override, and the reason each bad row is refused.
 */
package kd.bd.assistant.opplugin.er.daily;

import static kd.bd.assistant.plugin.basedata.Seed.rec;
import static java.util.Arrays.asList;
import static java.util.stream.Collectors.toList;
import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.*;
import java.util.*;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin.ImportContext;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.*;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.jupiter.api.*;

class ErReimburseSettingImportDataOpTest {

    /**
     * Saves a bos_user with one entryentity row per given department, held in dpt.
     */
    static DynamicObject user(String number, DynamicObject... dpts) {
        DynamicObject u = rec("bos_user", "number", number);
        for (DynamicObject d : dpts) u.getDynamicObjectCollection("entryentity").addNew().set("dpt", d);
        SaveServiceHelper.save(new DynamicObject[] {u});
        return u;
    }

    /**
     * pairs alternate company number and level number and must have even length; row("U1", "C1",
     * "L1", "C2", "L2") gives two entries.
     */
    static JSONObject row(String user, String... pairs) {
        JSONArray entries = new JSONArray();
        for (int i = 0; i < pairs.length; i += 2)
            entries.add(new JSONObject().fluentPut("company", new JSONObject().fluentPut("number", pairs[i]))
                    .fluentPut("entryreimburselevel", new JSONObject().fluentPut("number", pairs[i + 1])));
        return new JSONObject().fluentPut("number", user).fluentPut("reimlevelentry", entries);
    }

    /**
     * The import type is the only option passed; the rows go in the order given.
     */
    static ImportContext run(String type, JSONObject... rows) {
        return BatchImportPlugin.run("er_reimbursesetting", Collections.singletonMap("importtype", type), Collections.emptyList(), asList(rows));
    }

    /**
     * Sorting makes the list independent of the order in which rows were stored.
     */
    static List<String> relations() {
        return QueryServiceHelper.query("er_reimbursesettingrel", "user.number u,company.number c,reimburselevel.number l", null).stream()
                .map(r -> r.getString("u") + r.getString("c") + r.getString("l"))
                .sorted().collect(toList());
    }

    @BeforeEach
    void seed() {
        // Clears all stored data, so each test starts from the same seed.
        ORM.clear();
        DynamicObject c1 = rec("bos_org", "number", "C1", "iscompany", true, "enable", "1");
        DynamicObject c2 = rec("bos_org", "number", "C2", "iscompany", true, "enable", "1");
        rec("bos_org", "number", "C3", "iscompany", true, "enable", "0");
        DynamicObject d1 = rec("bos_org", "number", "D1", "parent", c1);
        rec("er_reimburselevel", "number", "L1", "createorg", c1, "enable", "1");
        rec("er_reimburselevel", "number", "L2", "ctrlstrategy", "5", "enable", "1");
        rec("er_reimburselevel", "number", "L3", "createorg", c1, "enable", "0");
        user("U1", d1, rec("bos_org", "number", "D2", "parent", c2));
        user("U2", d1);
        // The setting record takes the user's pk as its id and is stored with auditstatus C.
        rec("er_reimbursesetting", "id", user("U3", d1).getPkValue(), "auditstatus", "C");
    }

    @Test
    void importStoresLevelPerCompany() {
        // U2's row also carries a reimburselevel value, and the import still succeeds.
        ImportContext c = run("overridenew", row("U1", "C1", "L1", "C2", "L2"), row("U2", "C1", "L2").fluentPut("reimburselevel", "x"));
        assertTrue(c.getLogger("").failed.isEmpty());
        // Each company of a row gives its own relation, so U1 has two.
        assertEquals(asList("U1C1L1", "U1C2L2", "U2C1L2"), relations());
        // offered: number, reimlevelentry, id; not reimburselevel
        assertEquals(3, new ErReimburseSettingImportDataOp() {{ ctx = c; }}.getOverrideFieldsConfig().size());
        // U1's C2 relation goes too, so U1 keeps only what the new row lists; U2 is untouched.
        run("override", row("U1", "C1", "L2"));
        assertEquals(asList("U1C1L2", "U2C1L2"), relations());
    }

    @Test
    void badRowsAreRefused() {
        // Each row is wrong in one way: disabled company C3, disabled level L3, unknown user U9,
        // audited U3, and U2 given C2, where U2 has no post.
        ImportLogger log = run("overridenew", row("U1", "C3", "L1"), row("U1", "C1", "L3"), row("U9", "C1", "L1"),
                row("U3", "C1", "L1"), row("U2", "C1", "L1", "C2", "L2")).getLogger("");
        String[] expected = {"公司 C3", "级别 L3", "U9不存在", "已审核", "岗位"};
        // Messages and failed indexes both start at 4, so that is the number of the first data row
        // in the logger.
        for (int i = 0; i < 5; i++) assertTrue(log.messages.get(i + 4).get(0).contains(expected[i]), expected[i]);
        assertEquals(new HashSet<>(asList(4, 5, 6, 7, 8)), log.failed);
        // A single U1 row under "new" is refused as well, again as row 4.
        assertEquals(Collections.singleton(4), run("new", row("U1", "C1", "L1")).getLogger("").failed);
        // Only the setting seeded for U3 is stored, so none of the refused rows left a record.
        assertEquals(1, ORM.find("er_reimbursesetting", null, null).size());
    }
}
