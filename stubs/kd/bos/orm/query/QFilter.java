// Stand-in for the host platform's class: a filter on an entity's fields, evaluated in memory.
// and/or change the filter in place and are read left to right; a path through an entry matches
// when any row does; a reference compares by its primary key.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    /** Parses "a=? and b='1'": comparisons joined by and, each value a parameter or a literal. */
    public static QFilter of(String expr, Object... params) {
        QFilter filter = null;
        int param = 0;
        for (String part : expr.split("(?i)\\s+and\\s+")) {
            Matcher m = Pattern.compile("\\s*([\\w.]+)\\s*(!=|<>|<=|>=|=|<|>)\\s*(.+?)\\s*").matcher(part);
            if (!m.matches()) {
                throw new IllegalArgumentException(expr);
            }
            Object value = "?".equals(m.group(3)) ? params[param++] : m.group(3).replaceAll("^'|'$", "");
            QFilter f = new QFilter(m.group(1), m.group(2), value);
            filter = filter == null ? f : filter.and(f);
        }
        return filter;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether the record passes this filter. */
    public boolean match(DynamicObject record) {
        boolean result = false;
        for (Object v : values(record, property)) {
            result = result || test(v);
        }
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).match(record);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private static List<Object> values(Object obj, String path) {
        List<Object> result = new ArrayList<>();
        if (obj instanceof Collection) {
            for (Object row : (Collection<?>) obj) {
                result.addAll(values(row, path));
            }
            if (result.isEmpty()) {
                result.add(null);
            }
            return result;
        }
        if (!(obj instanceof DynamicObject)) {
            result.add(obj);
            return result;
        }
        DynamicObject dobj = (DynamicObject) obj;
        int dot = path.indexOf('.');
        if (dot < 0 || dobj.getValues().containsKey(path)) {
            Object v = dobj.get(path);
            result.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            return result;
        }
        Object head = dobj.get(path.substring(0, dot));
        return head == null ? Arrays.asList((Object) null) : values(head, path.substring(dot + 1));
    }

    private boolean test(Object v) {
        switch (cp) {
            case "is null":
                return v == null;
            case "is not null":
                return v != null;
            case "=":
                return same(v, value);
            case "!=":
            case "<>":
                return !same(v, value);
            case "in":
                Collection<?> options = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
                return options.stream().anyMatch(o -> same(v, o));
            // Any operator not handled above, such as like or not in (both of which the platform's
            // QFilter accepts), falls into this branch and is tested here as >.
            default:
                Object a = plain(v);
                Object b = plain(value);
                if (a == null || b == null) {
                    return false;
                }
                int c = a instanceof BigDecimal && b instanceof BigDecimal ? ((BigDecimal) a).compareTo((BigDecimal) b)
                        : a.toString().compareTo(b.toString());
                return "<=".equals(cp) ? c <= 0 : ">=".equals(cp) ? c >= 0 : "<".equals(cp) ? c < 0 : c > 0;
        }
    }

    private static boolean same(Object a, Object b) {
        Object x = plain(a);
        Object y = plain(b);
        if (x == null && y instanceof BigDecimal) {
            x = BigDecimal.ZERO; // an empty reference or number is 0 in the host's tables
        }
        if (x instanceof BigDecimal && y instanceof BigDecimal) {
            return ((BigDecimal) x).compareTo((BigDecimal) y) == 0;
        }
        return x == null ? y == null : y != null && text(x).equals(text(y));
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        return v == null ? null : v.toString();
    }

    private static String text(Object v) {
        return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v.toString();
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(property + " " + cp + (value == null ? "" : " " + value));
        for (Object[] nest : nests) {
            s.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return s.toString();
    }
}
