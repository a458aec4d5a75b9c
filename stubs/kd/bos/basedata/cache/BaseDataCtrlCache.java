// Stand-in for the host platform's class: the cached use range of base data by org, kept in
// AppCache region "basedatauserange" under "<entity>#<org>".
package kd.bos.basedata.cache;

import kd.bos.entity.cache.AppCache;

public class BaseDataCtrlCache {

    public static void clearBaseDataUseRange(String entity, long orgId) {
        AppCache.get("basedatauserange").remove(entity + "#" + orgId);
    }
}
