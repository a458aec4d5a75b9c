/*
 * Runs the save of bos_costcenterfieldmap and checks the messages it returns and the maps it
 * stores. Maps on different business objects save and clear two keys of the "macc" app cache. A
 * map that repeats the object and bill type of a stored map is refused with a message naming that
 * map. A map with no bill type clashes with any map of its object, but saving a stored map again
 * does not clash with itself.
 */
package kd.bd.assistant.opplugin.costcenter;

import static java.util.Collections.*;
import static org.junit.jupiter.api.Assertions.*;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bd.assistant.plugin.basedata.Seed;
import kd.bos.orm.ORM;
import org.junit.jupiter.api.Test;

class CostCenterSaveOpTest extends Seed {

    private static final String E = "bos_costcenterfieldmap", DUP = "保存失败。当前业务对象与取值配置单【M1/M1n】重复。",
            K = "costcenter:billcostcenter";

    /**
     * The name is the number plus "n", which is why DUP reads M1/M1n; type 0 leaves billtype
     * empty.
     */
    private static DynamicObject map(String number, String bill, long type) {
        return obj(E, "number", number, "name", number + "n", "businessbill", obj("bos_entityobject", "id", bill, "number", bill),
                "billtype", type == 0 ? null : obj("bos_billtype", "id", type));
    }

    @Test
    void saveRefusesSameObjectAndTypeAndDropsCache() {
        AppCache.Cache macc = AppCache.get("macc");
        // Both keys are filled first, so the asserts below show that the save removed them.
        macc.put(K + "config", 1);
        macc.put(K + "enable", 1);
        assertEquals(emptyList(), errors("save", E, map("M1", "bill", 1), map("M2", "other", 1)));
        assertNull(macc.get(K + "config"));
        assertNull(macc.get(K + "enable"));
        // M3 repeats stored M1's object and type 1 and is refused; M4 uses type 2, so it saves,
        // and M1, M2 and M4 are stored.
        assertEquals(singletonList(DUP), errors("save", E, map("M3", "bill", 1), map("M4", "bill", 2)));
        assertEquals(3, ORM.keys(E).size());
    }

    @Test
    void noTypeMatchesAnyMapOfTheObjectButNotItself() {
        errors("save", E, map("M1", "bill", 1));
        // M2 has no type, so it clashes with M1 on the same object and is refused.
        assertEquals(singletonList(DUP), errors("save", E, map("M2", "bill", 0)));
        // The only stored map is M1, reloaded here and saved again without a message.
        assertEquals(emptyList(), errors("save", E, ORM.get(E, ORM.keys(E).iterator().next())));
        // a map without business object is let through and saved
        assertEquals(emptyList(), errors("save", E, obj(E, "number", "M3")));
        // M1 and M3 are stored; M2 was refused.
        assertEquals(2, ORM.keys(E).size());
    }
}
