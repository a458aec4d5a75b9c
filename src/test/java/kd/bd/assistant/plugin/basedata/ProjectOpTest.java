/*
 * Tests submit, audit, unaudit and delete on bd_project. p stores a non-system project and get
 * re-reads it, because the operations change stored records rather than the objects held by the
 * test.
 */
package kd.bd.assistant.plugin.basedata;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import org.junit.jupiter.api.Test;

class ProjectOpTest extends Seed {

    private static final String E = "bd_project";

    /**
     * kv is applied first, so name and issys always override any pair with those keys.
     */
    private static DynamicObject p(String name, Object... kv) {
        DynamicObject p = obj(E, kv);
        p.set("name", name);
        p.set("issys", false);
        ORM.save(p);
        return p;
    }

    private static DynamicObject get(DynamicObject p) {
        return ORM.get(E, p.getPkValue());
    }

    @Test
    void submitChecksSystemTypeAndFillsOrgs() {
        DynamicObject org = rec("bos_org");
        // Type "sys" passes and "XYZ" is refused. The submitted project gets status "B", and
        // pmascreateorg and department are filled from createorg.
        DynamicObject sys = p("P1", "systemtypebase", rec("bd_systemtype", "number", "sys"), "createorg", org);
        DynamicObject other = p("P2", "systemtypebase", rec("bd_systemtype", "number", "XYZ"), "createorg", org);
        assertEquals(asList("参数设置不允许修改非基础服务云、系统服务云创建的P2。"), errors("submit", E, sys, other));
        DynamicObject s = get(sys);
        assertEquals("B", s.get("status"));
        assertEquals(org.getPkValue(), s.getDynamicObject("pmascreateorg").getPkValue());
        assertEquals(org.getPkValue(), s.getDynamicObject("department").getPkValue());
        // The app parameter enableupdatenotsys, set to true for app basedata, lets the
        // non-system-type project submit.
        DynamicObject app = rec("bos_devportal_bizapp", "number", "basedata");
        rec("bos_appparam", "appid", app.getPkValue(), "key", "enableupdatenotsys", "value", true);
        assertEquals(asList(), errors("submit", E, other));
    }

    @Test
    void auditAndDeleteKeepParentLeafFlag() {
        DynamicObject parent = p("P", "isleaf", true);
        DynamicObject c1 = p("C1", "parent", parent);
        DynamicObject c2 = p("C2", "parent", parent);
        // Auditing a child clears the parent's isleaf, although the parent was stored as a leaf.
        errors("audit", E, c1);
        assertFalse(get(parent).getBoolean("isleaf"));
        assertEquals(asList("项目：P，已存在子项目不能删除。"), errors("delete", E, parent));
        assertEquals(asList("项目：P，已存在子项目不能反审核。"), errors("unaudit", E, parent));
        // The parent stays a non-leaf until its last child, C2, is deleted.
        errors("delete", E, c1);
        assertFalse(get(parent).getBoolean("isleaf"));
        errors("delete", E, c2);
        assertTrue(get(parent).getBoolean("isleaf"));
    }

    @Test
    void statusAndCloudReferenceBlock() {
        rec("bos_devportal_bizcloud", "number", "FI", "name", "财务云");
        // A project status blocks both delete and unaudit. refcheck 1 with systemtype "fi" blocks
        // unaudit, and the message names the cloud numbered FI.
        DynamicObject q = p("Q", "prostatus", rec("bd_projectstatus"));
        DynamicObject r = p("R", "refcheck", 1, "systemtype", "fi");
        assertEquals(asList("项目：Q，已被立项不能删除。"), errors("delete", E, q));
        assertEquals(asList("项目：Q，已被立项不能反审核。", "该项目已被“财务云”引用，不允许反审核。"), errors("unaudit", E, q, r));
    }
}
