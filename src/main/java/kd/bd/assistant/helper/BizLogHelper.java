/*
 * Builds one bd_bizlog record from the caller's app id, entity number, operation name, description
 * and org. It adds the user and the time and saves the record at once, so every call costs one
 * save.
 */
package kd.bd.assistant.helper;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Writes business log entries (entity bd_bizlog), one record per entry.
 */
public class BizLogHelper {

    private static final String BIZ_LOG = "bd_bizlog";

    public static void addLog(String appId, String entityNumber, String opName, String opDescription, long orgId) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(BIZ_LOG);
        log.set("appid", appId);
        log.set("bizobj", entityNumber);
        log.set("opname", opName);
        log.set("opdescription", opDescription);
        log.set("org", orgId);
        // The user is not passed in but comes from the current request context.
        log.set("user", RequestContext.get().getUserId());
        // The time is the moment of the call, not of the operation being logged.
        log.set("opdate", new Date());
        SaveServiceHelper.save(new DynamicObject[] {log});
    }
}
