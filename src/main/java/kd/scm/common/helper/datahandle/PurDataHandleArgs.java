package kd.scm.common.helper.datahandle;

/**
 * The input of a data-handling request: the configuration (pbd_srmdatasetting) whose actions run,
 * the source bill (its entity and id) they run on, the bill's type and the field of the bill that
 * takes the outcome. Sent as JSON text to the data-handling service.
 */
public class PurDataHandleArgs {

    private String sourceBillType;
    /**
     * Id of the pbd_srmdatasetting row whose actions run.
     */
    private Long taskConfigId;
    private String sourceBillId;
    /**
     * Name of the source bill's field that takes the outcome. The JSON key comes from the accessor
     * names, so renaming getSourceBillResultFiled changes the key.
     */
    private String sourceBillResultFiled;
    /**
     * Entity key of the source bill that sourceBillId belongs to.
     */
    private String sourceBillkey;

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public Long getTaskConfigId() {
        return taskConfigId;
    }

    public void setTaskConfigId(Long taskConfigId) {
        this.taskConfigId = taskConfigId;
    }

    public String getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(String sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public String getSourceBillResultFiled() {
        return sourceBillResultFiled;
    }

    public void setSourceBillResultFiled(String sourceBillResultFiled) {
        this.sourceBillResultFiled = sourceBillResultFiled;
    }

    public String getSourceBillkey() {
        return sourceBillkey;
    }

    public void setSourceBillkey(String sourceBillkey) {
        this.sourceBillkey = sourceBillkey;
    }
}
