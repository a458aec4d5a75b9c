/*
 * Checks what saving bd_acctpurpose does when a new node's parent is a leaf. The leaf gets a copy
 * whose number is the leaf's with "2" added (A01 gives A012, P gives P2). Two new children of one
 * leaf still make only one copy. When the leaf has a parent, the copy takes the leaf's place and
 * the old leaf moves beneath it.
 */
package kd.bd.assistant.plugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import org.junit.jupiter.api.Test;

class AcctPurposeSaveOpTest extends Seed {

    private static final String E = "bd_acctpurpose";

    @Test
    void saveUnderLeafParentAddsOneCopyOnly() {
        // The leaf has no parent here, although its level is 2.
        DynamicObject leaf = rec(E, "number", "A01", "name", "Leaf", "level", 2, "isleaf", true, "comment", "c",
                "enable", "1", "status", "C", "createorg", rec("bos_org"), "ctrlstrategy", "5");
        DynamicObject inner = rec(E, "number", "B01", "level", 1, "isleaf", false);
        errors("save", E, obj(E, "number", "X", "parent", leaf), obj(E, "number", "Y", "parent", inner), obj(E, "number", "Z"),
                obj(E, "number", "W", "parent", leaf));
        // 7 counts A01, B01, X, Y, Z, W and a single copy.
        assertEquals(7, BusinessDataServiceHelper.load(E, "id", null).length);
        // X and W share the leaf as parent, yet only one A012 exists.
        DynamicObject[] copies = BusinessDataServiceHelper.load(E, null, new QFilter("number", "=", "A012").toArray());
        assertEquals(1, copies.length);
        DynamicObject copy = copies[0];
        // createorg_id is compared as a string, so the copy holds the same org as the leaf.
        for (String k : new String[]{"name", "comment", "enable", "status", "ctrlstrategy", "createorg_id"}) {
            assertEquals(leaf.getString(k), copy.getString(k), k);
        }
        // With no parent above the leaf, the copy hangs under the leaf itself.
        assertEquals(leaf.getPkValue(), copy.getDynamicObject("parent").getPkValue());
    }

    @Test
    void onlyChildUnderLeafPutsCopyInParentsPlace() {
        DynamicObject top = rec(E, "number", "T", "level", 1, "isleaf", false);
        DynamicObject leaf = rec(E, "number", "P", "level", 2, "isleaf", true, "parent", top, "longnumber", "T!P");
        errors("save", E, obj(E, "number", "V", "parent", leaf));
        DynamicObject copy = BusinessDataServiceHelper.loadSingle(E, null, new QFilter("number", "=", "P2").toArray());
        // The old leaf is read back from storage to see what the save changed on it.
        DynamicObject old = ORM.get(E, leaf.getPkValue());
        DynamicObject child = BusinessDataServiceHelper.loadSingle(E, null, new QFilter("number", "=", "V").toArray());
        // The copy sits where P was: under T, level 2, no longer a leaf, with P's longnumber T!P.
        assertEquals(Arrays.asList(top.getPkValue(), 2, false, "T!P"), Arrays.asList(copy.getDynamicObject("parent").getPkValue(),
                copy.getInt("level"), copy.getBoolean("isleaf"), copy.getString("longnumber")));
        // P moves one level down, under the copy, and stays a leaf.
        assertEquals(Arrays.asList(copy.getPkValue(), 3, true), Arrays.asList(old.getDynamicObject("parent").getPkValue(),
                old.getInt("level"), old.getBoolean("isleaf")));
        // The new child V hangs under the copy, not under P.
        assertEquals(copy.getPkValue(), child.getDynamicObject("parent").getPkValue());
    }
}
