// Stand-in for the host platform's class: application parameters, read from entity bos_appparam
// (appid, org, key, value; a record without org serves every org). Stack traces are shown when
// the system property kd.showStackTrace is true.
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        QFilter filter = new QFilter("appid", "=", param.getAppId()).and("key", "=", key);
        for (DynamicObject row : QueryServiceHelper.query("bos_appparam", "org,value", filter.toArray())) {
            if (row.get("org") == null || row.getLong("org") == param.getOrgId()) {
                return row.get("value");
            }
        }
        return null;
    }

    public static boolean isShowStackTrace() {
        return Boolean.getBoolean("kd.showStackTrace");
    }
}
