// Stand-in for the host platform's class: the ORM over one in-memory store
// (entity name -> primary key -> record). Saves keep copies, loads return copies.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class ORM {

    private static final Map<String, Map<Object, DynamicObject>> STORE = new LinkedHashMap<>();

    private static final AtomicLong IDS = new AtomicLong(100000L);

    public static ORM create() {
        return new ORM();
    }

    public boolean exists(String entity, QFilter[] filters) {
        return !find(entity, filters).isEmpty();
    }

    public void update(DynamicObject obj) {
        save(obj);
    }

    /** Empties the store. */
    public static synchronized void clear() {
        STORE.clear();
    }

    /** Stores the object: new records and entry rows (id 0 or null) get an id, entry rows their 1-based entrySeq, a record without level its parent's level + 1; known fields of a stored record are replaced. */
    public static synchronized Object save(DynamicObject obj) {
        giveIds(obj);
        // a tree record saved without a level sits one level under its parent
        Object parentLevel = obj.get("parent.level");
        if (obj.get("level") == null && parentLevel != null) {
            obj.set("level", Integer.parseInt(parentLevel.toString()) + 1);
        }
        Map<Object, DynamicObject> table = STORE.computeIfAbsent(obj.getDataEntityType().getName(), k -> new LinkedHashMap<>());
        DynamicObject stored = table.get(key(obj.getPkValue()));
        if (stored == null) {
            table.put(key(obj.getPkValue()), copy(obj, null, 0));
        } else {
            obj.getValues().forEach((k, v) -> stored.set(k, copyValue(v, 0)));
        }
        obj.getDataEntityState().setFromDatabase(true);
        return obj.getPkValue();
    }

    public static synchronized void delete(String entity, Object pk) {
        STORE.getOrDefault(entity, new LinkedHashMap<>()).remove(key(pk));
    }

    /** Copies of the stored records that all filters match, each holding the selected top-level fields and id (every field when selectFields is null). */
    public static synchronized List<DynamicObject> find(String entity, String selectFields, QFilter[] filters) {
        Set<String> fields = null;
        if (selectFields != null && !selectFields.trim().isEmpty()) {
            fields = new HashSet<>(Arrays.asList("id"));
            for (String item : selectFields.split(",")) {
                fields.add(item.trim().split("[ .]")[0]);
            }
        }
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject record : find(entity, filters)) {
            result.add(copy(record, fields, 0));
        }
        return result;
    }

    private static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject record : STORE.getOrDefault(entity, new LinkedHashMap<>()).values()) {
            boolean match = true;
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                match = match && (filter == null || filter.match(record));
            }
            if (match) {
                result.add(record);
            }
        }
        return result;
    }

    public static synchronized DynamicObject get(String entity, Object pk) {
        DynamicObject record = STORE.getOrDefault(entity, new LinkedHashMap<>()).get(key(pk));
        return record == null ? null : copy(record, null, 0);
    }

    /** The primary keys stored for an entity. */
    public static synchronized Collection<Object> keys(String entity) {
        return new ArrayList<>(STORE.getOrDefault(entity, new LinkedHashMap<>()).keySet());
    }

    private static Object key(Object pk) {
        return pk instanceof Number ? (Object) ((Number) pk).longValue() : pk;
    }

    private static void giveIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || pk instanceof Number && ((Number) pk).longValue() == 0L) {
            obj.set("id", IDS.incrementAndGet());
        }
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                for (int i = 0; i < rows.size(); i++) {
                    rows.get(i).set("entrySeq", i + 1);
                    giveIds(rows.get(i));
                }
            }
        }
    }

    /** A copy of a stored object; a reference to a stored record is read again from the store. */
    private static DynamicObject copy(DynamicObject obj, Set<String> fields, int depth) {
        DynamicObject copy = new DynamicObject(new DynamicObjectType(obj.getDataEntityType().getName()));
        obj.getValues().forEach((k, v) -> {
            if (fields == null || fields.contains(k)) {
                copy.set(k, copyValue(v, depth));
            }
        });
        copy.getDataEntityState().setFromDatabase(true);
        return copy;
    }

    private static Object copyValue(Object v, int depth) {
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            DynamicObject stored = STORE.getOrDefault(ref.getDataEntityType().getName(), new LinkedHashMap<>()).get(key(ref.getPkValue()));
            return copy(stored != null && depth < 3 ? stored : ref, null, depth + 1);
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType());
            rows.forEach(row -> copy.add(copy(row, null, depth)));
            return copy;
        }
        return v;
    }
}
