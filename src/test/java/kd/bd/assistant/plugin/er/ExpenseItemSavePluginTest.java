/*
 * Tests how saving or importing expense items (`er_expenseitemedit`) maintains their links to bill
 * types in `er_expenseitembill`. The bill types are named in the item's `relbilltype` text,
 * separated by semicolons. `seed` creates bill types A and B before each test and keeps A in field
 * `a` so that an existing link can be seeded. `links` reads back every link.
 */
package kd.bd.assistant.plugin.er;

import static kd.bd.assistant.plugin.basedata.Seed.rec;
import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSONObject;
import java.util.*;
import java.util.stream.Collectors;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.*;
import kd.bos.servicehelper.operation.*;
import org.junit.jupiter.api.*;

class ExpenseItemSavePluginTest {

    DynamicObject a;

    static List<String> links() {
        // Each link becomes the item number followed by the bill type name, for example item 10
        // linked to A gives "10A", and the list is sorted so that assertions do not depend on
        // storage order.
        return QueryServiceHelper.query("er_expenseitembill", "expenseitem.number i,billtype.name b", null).stream()
                .map(r -> r.getString("i") + r.getString("b")).sorted().collect(Collectors.toList());
    }

    @BeforeEach
    void seed() {
        ORM.clear();
        a = rec("er_billtype", "name", "A");
        rec("er_billtype", "name", "B");
    }

    @Test
    void importLinksItemsToNamedBillTypes() {
        // Item 10 names "A;B" and item 11 names "A", so the import is expected to create three
        // links in all.
        BatchImportPlugin.run("er_expenseitemedit", new HashMap<>(), Collections.emptyList(), Arrays.asList(
                JSONObject.parseObject("{number:'10',relbilltype:'A;B'}"), JSONObject.parseObject("{number:'11',relbilltype:'A'}")));
        assertEquals(Arrays.asList("10A", "10B", "11A"), links());
    }

    @Test
    void onlyOverrideImportReplacesOldLinks() {
        // Item 12 names B and a bill type X that does not exist, and it is already linked to A.
        DynamicObject item = rec("er_expenseitemedit", "number", "12", "relbilltype", "B;X");
        rec("er_expenseitembill", "expenseitem", item, "billtype", a);
        Object[] pks = {item.getPkValue()};
        // A plain save with no import variables leaves the links as they are, so only 12A remains.
        OperationServiceHelper.executeOperate("save", "er_expenseitemedit", pks, OperateOption.create());
        assertEquals(Arrays.asList("12A"), links());
        OperateOption option = OperateOption.create();
        // The datasource import tag and `importtype` "overridenew" make the save behave as that
        // kind of import: B is added and A is kept. X adds nothing because no bill type X exists.
        option.setVariableValue("importtag_of_datasource", "true");
        option.setVariableValue("importtype", "overridenew");
        OperationServiceHelper.executeOperate("save", "er_expenseitemedit", pks, option);
        assertEquals(Arrays.asList("12A", "12B"), links());
        // Repeating the "overridenew" save adds no duplicate 12B.
        OperationServiceHelper.executeOperate("save", "er_expenseitemedit", pks, option);
        assertEquals(Arrays.asList("12A", "12B"), links());
        // With `importtype` "override", the old link to A is replaced, so only 12B is left.
        option.setVariableValue("importtype", "override");
        OperationServiceHelper.executeOperate("save", "er_expenseitemedit", pks, option);
        assertEquals(Arrays.asList("12B"), links());
    }
}
