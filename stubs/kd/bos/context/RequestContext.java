// Stand-in for the host platform's class: the current request's user and org. The stand-in
// runs as user 1 in org 1.
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public String getUserId() {
        return "1";
    }

    public long getOrgId() {
        return 1L;
    }
}
