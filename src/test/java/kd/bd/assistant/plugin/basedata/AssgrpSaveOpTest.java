/*
 * Tests the save operation and batch import of bd_asstacttype records against the in-memory store.
 * Each test seeds records, runs an operation through the Seed helpers and compares the returned
 * messages as a list, so both their text and their order matter. The seed method builds three
 * orgs, with o2 a child of o1. It also stores two records that the name checks clash against:
 * E5/N5 with strategy "5" under o3, and E6/N6 with strategy "6" under o1.
 */
package kd.bd.assistant.plugin.basedata;

import static java.util.Collections.*;
import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.*;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AssgrpSaveOpTest extends Seed {

    private static final String E = "bd_asstacttype";
    private DynamicObject o1, o2, o3;

    /**
     * JUnit runs Seed's clearStore before this subclass method, so these records land in an empty
     * store.
     */
    @BeforeEach
    void seed() {
        o1 = rec("bos_org");
        o2 = rec("bos_org", "parent", o1);
        o3 = rec("bos_org");
        ORM.save(a("E5", "N5", "5", o3));
        ORM.save(a("E6", "N6", "6", o1));
    }

    /**
     * Builds an unsaved record with valuetype "3". The kv pairs are set after the defaults, so a
     * pair such as "valuetype","2" overrides them.
     */
    private static DynamicObject a(String number, String name, String ctrl, DynamicObject org, Object... kv) {
        DynamicObject a = obj(E, "valuetype", "3", "number", number, "name", name, "ctrlstrategy", ctrl, "createorg", org);
        for (int i = 0; i < kv.length; i += 2) {
            a.set((String) kv[i], kv[i + 1]);
        }
        return a;
    }

    private static List<String> save(DynamicObject... objs) {
        return errors("save", E, objs);
    }

    /**
     * Reads back what a save wrote; the import test relies on it returning null when no record has
     * that number.
     */
    private static DynamicObject find(String number) {
        return BusinessDataServiceHelper.loadSingle(E, null, new QFilter("number", "=", number).toArray());
    }

    @Test
    void saveChecksClearsAndDropsCaches() {
        String[] caches = {"flexentitymeta", "flexformmeta"};
        Arrays.stream(caches).forEach(c -> AppCache.get(c).put("k", 1));
        // Only the second record draws a message, rejecting the symbol in AB-12. The first record,
        // with valuetype "2", is stored, and the next lines check that filterdesc ends up "" and
        // filtercondition null.
        assertEquals(singletonList("核算维度的编码（AB-12）不允许有任何符号和中文，只能是英文大小写和数字。"),
                save(a("A1", "A", "5", o1, "valuetype", "2", "filterdesc", "d", "filtercondition", ""), a("AB-12", "B", "5", o1)));
        DynamicObject a1 = find("A1");
        assertEquals("", a1.get("filterdesc"));
        assertNull(a1.get("filtercondition"));
        // The save has removed the "k" entries put into both flex caches.
        Arrays.stream(caches).forEach(c -> assertNull(AppCache.get(c).get("k")));
        // With valuetype "1", the assistanttype set on the record is not kept by the save.
        save(a("T1", "T", "1", o1, "valuetype", "1", "assistanttype", o1));
        assertNull(find("T1").get("assistanttype"));
    }

    @Test
    void namesAreUniqueByStrategy() {
        String dup = "“名称” 值 “%s” 已存在，请输入其他值。";
        // Trace against the seeds: B1 (N5, "5", o1) and B2 (N5, "6", o1) both clash with E5, and
        // B3 (N6, "6", o2, child of o1) clashes with E6. B4 (N6, "6", o3) and B5 (N5, "1", o1)
        // pass.
        assertEquals(singletonList(String.format(dup, "N5")), save(a("B1", "N5", "5", o1)));
        assertEquals(singletonList(String.format(dup, "N5")), save(a("B2", "N5", "6", o1)));
        assertEquals(singletonList(String.format(dup, "N6")), save(a("B3", "N6", "6", o2)));
        assertEquals(emptyList(), save(a("B4", "N6", "6", o3), a("B5", "N5", "1", o1)));
        // a clash leaves the later records of the batch checked
        assertEquals(Arrays.asList(String.format(dup, "N5"), "核算维度的编码（B-7）不允许有任何符号和中文，只能是英文大小写和数字。"),
                save(a("B6", "N5", "5", o1), a("B-7", "B7", "5", o1)));
        // an unchanged stored clash is not checked again
        assertEquals(emptyList(), save(ORM.get(E, ORM.save(a("E7", "N5", "5", o3)))));
    }

    @Test
    void blacklistAndStringKeyedSource() {
        // A black-feature row for product fibd and feature asstacttype makes the save refuse the
        // control strategy; one message is expected for the two records with strategies "5" and
        // "6".
        rec("bos_blackfeature", "product", "fibd", "feature", "asstacttype");
        assertEquals(singletonList("当前产品模式不支持该控制策略。"), save(a("C1", "C1", "5", o1), a("C2", "C2", "6", o1)));
        // bd_strbill has the string key "S1". A value source on it is refused, while the record
        // whose source is bos_org draws no message.
        ORM.save(obj("bd_strbill", "id", "S1"));
        assertEquals(singletonList("不支持设置主键为字符串类型的值来源。"),
                save(a("C3", "C3", "5", o1, "valuetype", "1", "valuesource", obj("bos_entityobject", "id", "bd_strbill")),
                        a("C4", "C4", "5", o1, "valuetype", "1", "valuesource", obj("bos_entityobject", "id", "bos_org"))));
    }

    @Test
    void importBuildsTypeAndSetsRowFields() {
        DynamicObject g = rec("bos_assistantdatagroup", "number", "G01");
        // I1 has valuetype 2 with a display property, I2 is the same without one, and I3 has
        // valuetype 3 with datamaxlen 50.
        List<JSONObject> rows = JSON.parseArray("[{number:'I1',valuetype:'2',assistanttype:{number:'G01'},displayproperty:'1'},"
                + "{number:'I2',valuetype:'2',assistanttype:{number:'G01'}},{number:'I3',valuetype:'3',datamaxlen:50}]", JSONObject.class);
        ImportLogger log = BatchImportPlugin.run(E, emptyMap(), emptyList(), rows).getLogger("");
        // Messages are keyed by row index, so key 1 is I2, which is asked for its display property
        // and is not stored.
        assertEquals(singletonList("请填写“显示属性”。"), log.messages.get(1));
        assertEquals(singleton(1), log.failed);
        DynamicObject i1 = find("I1");
        assertEquals(g.getPkValue(), i1.getDynamicObject("assistanttype").getPkValue());
        // For the valuetype 2 row, displayproperty "1" is copied to disprops, and valuesource
        // becomes the assistant data detail entity.
        assertEquals("1", i1.get("disprops"));
        assertEquals("bos_assistantdata_detail", i1.get("valuesource"));
        assertNull(find("I2"));
        // datamaxlen 50 from row I3 becomes the JSON type {varchar, length 50}.
        assertEquals(JSON.parseObject("{type:'varchar',length:50}"), JSON.parseObject(find("I3").getString("manuallydatatype")));
    }
}
