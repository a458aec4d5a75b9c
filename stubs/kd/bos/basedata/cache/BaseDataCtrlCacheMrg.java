// Stand-in for the host platform's class: base-data filter caches, kept as AppCache regions.
package kd.bos.basedata.cache;

import kd.bos.entity.cache.AppCache;

public class BaseDataCtrlCacheMrg {

    public static String getType4BaseDataFilter() {
        return "basedatafilter";
    }

    public static void clearCache(String type, String key) {
        AppCache.get(type).remove(key);
    }
}
