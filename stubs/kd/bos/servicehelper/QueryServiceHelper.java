// Stand-in for the host platform's class: queries the in-memory store into flat rows of the
// selected fields, keyed by alias or by the path as written. A reference gives its primary key;
// a field of an entry gives one row per entry row.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        String[] items = selectFields.split(",");
        for (DynamicObject record : ORM.find(entity, null, filters)) {
            String entry = null;
            for (String item : items) {
                String head = item.trim().split("[ .]")[0];
                if (item.trim().contains(".") && record.get(head) instanceof DynamicObjectCollection) {
                    entry = head;
                }
            }
            List<DynamicObject> entryRows = entry == null ? Collections.singletonList(null) : record.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : entryRows) {
                DynamicObject row = rows.addNew();
                for (String item : items) {
                    String[] parts = item.trim().split("\\s+");
                    String path = parts[0];
                    Object value;
                    if (entry != null && path.startsWith(entry + ".")) {
                        value = entryRow == null ? null : entryRow.get(path.substring(entry.length() + 1));
                    } else {
                        value = record.get(path);
                    }
                    row.set(parts[parts.length - 1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
            }
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !ORM.find(entity, "id", filters).isEmpty();
    }

    /**
     * orderBy is ignored here, so keys come in store order and top keeps the first ones found; the
     * platform's method sorts the keys by orderBy before applying top.
     */
    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject obj : ORM.find(entity, "id", filters)) {
            if (top < 0 || pks.size() < top) {
                pks.add(obj.getPkValue());
            }
        }
        return pks;
    }
}
