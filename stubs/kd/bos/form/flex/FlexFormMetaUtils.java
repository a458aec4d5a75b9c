// Stand-in for the host platform's class: the flex form metadata cache (AppCache region "flexformmeta").
package kd.bos.form.flex;

import kd.bos.entity.cache.AppCache;

public class FlexFormMetaUtils {

    public static void clearFlexFormMeta() {
        AppCache.get("flexformmeta").clear();
    }
}
