package kd.bd.assistant.plugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import org.junit.jupiter.api.Test;

class AcctPurposeSaveOpTest extends Seed {

    private static final String E = "bd_acctpurpose";

    @Test
    void saveUnderLeafParentAddsOneCopyOnly() {
        DynamicObject leaf = rec(E, "number", "A01", "name", "Leaf", "level", 2, "isleaf", true, "comment", "c",
                "enable", "1", "status", "C", "createorg", rec("bos_org"), "ctrlstrategy", "5");
        DynamicObject inner = rec(E, "number", "B01", "level", 1, "isleaf", false);
        errors("save", E, obj(E, "number", "X", "parent", leaf), obj(E, "number", "Y", "parent", inner), obj(E, "number", "Z"),
                obj(E, "number", "W", "parent", leaf));
        assertEquals(7, BusinessDataServiceHelper.load(E, "id", null).length);
        DynamicObject[] copies = BusinessDataServiceHelper.load(E, null, new QFilter("number", "=", "A012").toArray());
        assertEquals(1, copies.length);
        DynamicObject copy = copies[0];
        for (String k : new String[]{"name", "comment", "enable", "status", "ctrlstrategy", "createorg_id"}) {
            assertEquals(leaf.getString(k), copy.getString(k), k);
        }
        assertEquals(leaf.getPkValue(), copy.getDynamicObject("parent").getPkValue());
    }
}
