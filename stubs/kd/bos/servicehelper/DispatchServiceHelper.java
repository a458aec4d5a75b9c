// Stand-in for the host platform's class: calls to other clouds' services. No such service runs
// here: the call is logged and kept in CALLS, and the answer is null.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.logging.LogFactory;

public class DispatchServiceHelper {

    /** Every call made: cloud, app, service, method, then the arguments. */
    public static final List<List<Object>> CALLS = new ArrayList<>();

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        List<Object> call = new ArrayList<>(Arrays.asList(cloud, app, service, method));
        call.addAll(Arrays.asList(args));
        CALLS.add(call);
        LogFactory.getLog(DispatchServiceHelper.class).info("invokeBizService " + call);
        return null;
    }
}
