// Stand-in for the host platform's class: the flex entity metadata cache (AppCache region "flexentitymeta").
package kd.bos.entity.flex;

import kd.bos.entity.cache.AppCache;

public class FlexEntityMetaUtils {

    public static void clearFlexEntityMeta() {
        AppCache.get("flexentitymeta").clear();
    }
}
