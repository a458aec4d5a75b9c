// Stand-in for the host platform's class: application caches, in-memory maps by region.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {

    private static final Map<String, Cache> REGIONS = new ConcurrentHashMap<>();

    public static Cache get(String region) {
        return REGIONS.computeIfAbsent(region, r -> new Cache());
    }

    /** One region's entries. */
    public static class Cache {

        private final Map<String, Object> entries = new ConcurrentHashMap<>();

        public void put(String key, Object value) {
            entries.put(key, value);
        }

        public Object get(String key) {
            return entries.get(key);
        }

        public void remove(String key) {
            entries.remove(key);
        }

        public void clear() {
            entries.clear();
        }
    }
}
