// Stand-in for the host platform's class: an entity's data, its properties held in a map.
// "a.b" reads through reference a, "x_id" reads the primary key of reference x.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        set("id", 0L);
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /** The properties this object holds, by name, in the order they were set. */
    public Map<String, Object> getValues() {
        return values;
    }

    /**
     * Any name can be set and is added to the type's properties, unlike the platform's
     * DynamicObject, which rejects a property its type does not declare.
     */
    public void set(String key, Object value) {
        values.put(key, value);
        type.getProperties().add(key);
    }

    public Object get(String key) {
        if (values.containsKey(key)) {
            return values.get(key);
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object ref = get(key.substring(0, dot));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(key.substring(dot + 1)) : null;
        }
        if (key.endsWith("_id")) {
            Object ref = values.get(key.substring(0, key.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : null;
        }
        return null;
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : v.toString();
    }

    public long getLong(String key) {
        Object v = get(key);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().trim().isEmpty() ? 0L : new BigDecimal(v.toString().trim()).longValue();
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        return Boolean.TRUE.equals(v) || "1".equals(String.valueOf(v)) || "true".equals(v);
    }

    public Date getDate(String key) {
        Object v = get(key);
        return v instanceof Number ? new Date(((Number) v).longValue()) : (Date) v;
    }

    public BigDecimal getBigDecimal(String key) {
        Object v = get(key);
        return v == null || v.toString().trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(v.toString().trim());
    }

    public DynamicObject getDynamicObject(String key) {
        Object v = get(key);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = get(key);
        // A missing or non-collection value is replaced here by a new empty collection that is
        // stored under the key, where the platform reads a collection only from a declared entry
        // property.
        if (!(v instanceof DynamicObjectCollection)) {
            v = new DynamicObjectCollection(new DynamicObjectType(key));
            set(key, v);
        }
        return (DynamicObjectCollection) v;
    }

    public LocaleString getLocaleString(String key) {
        return new LocaleString(getString(key));
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    /** Whether the object came from the store. */
    public static class DataEntityState {

        private boolean fromDatabase;

        public boolean getFromDatabase() {
            return fromDatabase;
        }

        public void setFromDatabase(boolean fromDatabase) {
            this.fromDatabase = fromDatabase;
        }
    }

    /** A text in the current language. */
    public static class LocaleString {

        private final String value;

        LocaleString(String value) {
            this.value = value;
        }

        public String getLocaleValue() {
            return value;
        }
    }
}
