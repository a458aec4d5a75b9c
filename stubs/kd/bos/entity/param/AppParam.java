// Stand-in for the host platform's class: the key of an application parameter.
package kd.bos.entity.param;

public class AppParam {

    private String appId;

    private String viewType;

    private Long orgId;

    private Long actBookId;

    public AppParam() {
    }

    public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
        this.appId = appId;
        this.viewType = viewType;
        this.orgId = orgId;
        this.actBookId = actBookId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public void setActBookId(long actBookId) {
        this.actBookId = actBookId;
    }
}
