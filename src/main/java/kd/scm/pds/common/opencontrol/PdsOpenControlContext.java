package kd.scm.pds.common.opencontrol;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * What an open control (开闭标控制) check works on and gives back: the bill, its project, whether
 * the project is under open control, the project's control schemes for opening the aptitude,
 * technical and business bids, and the success flag and message.
 */
public class PdsOpenControlContext {

    /**
     * The bill the check reads; createControlDetail swaps it for the project's member list before
     * the members are grouped by role.
     */
    private DynamicObject billObj;
    private long projectId;
    /**
     * false by default, and the three scheme fields stay null unless it is set to true.
     */
    private boolean needOpenCtlValidate;
    private DynamicObject aptSchemeObj;
    private DynamicObject tecSchemeObj;
    private DynamicObject bizSchemeObj;
    /**
     * Starts as true, so a context whose check is skipped or passes reports success.
     */
    private boolean succed = true;
    /**
     * final, so the message is never replaced; checks only append to it through getMessage, and
     * text from earlier checks stays.
     */
    private final StringBuilder message = new StringBuilder();

    public DynamicObject getBillObj() {
        return billObj;
    }

    public void setBillObj(DynamicObject billObj) {
        this.billObj = billObj;
    }

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public boolean isNeedOpenCtlValidate() {
        return needOpenCtlValidate;
    }

    public void setNeedOpenCtlValidate(boolean needOpenCtlValidate) {
        this.needOpenCtlValidate = needOpenCtlValidate;
    }

    public DynamicObject getAptSchemeObj() {
        return aptSchemeObj;
    }

    public void setAptSchemeObj(DynamicObject aptSchemeObj) {
        this.aptSchemeObj = aptSchemeObj;
    }

    public DynamicObject getTecSchemeObj() {
        return tecSchemeObj;
    }

    public void setTecSchemeObj(DynamicObject tecSchemeObj) {
        this.tecSchemeObj = tecSchemeObj;
    }

    public DynamicObject getBizSchemeObj() {
        return bizSchemeObj;
    }

    public void setBizSchemeObj(DynamicObject bizSchemeObj) {
        this.bizSchemeObj = bizSchemeObj;
    }

    public boolean isSucced() {
        return succed;
    }

    public void setSucced(boolean succed) {
        this.succed = succed;
    }

    /** The message, appended to by the checks. */
    public StringBuilder getMessage() {
        return message;
    }
}
