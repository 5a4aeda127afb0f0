package kd.scm.src.common.bidopen;

/**
 * What a step of a project's bid opening works on: the project.
 */
public class SrcBidOpenContext {

    /**
     * 0 until set.
     */
    private long projectId;

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }
}
