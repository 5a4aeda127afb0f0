package kd.bos.entity.param;

/**
 * Stand-in for the host platform's application parameter key: the application and the
 * organization whose parameters are asked for (and the view type of the organization, which the
 * stand-in, with one view of organizations, does not keep).
 */
public class AppParam {

    private String appId;
    private Long orgId;

    public void setViewType(String viewType) {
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
}
