package kd.scm.src.common.enums;

/**
 * The business status of a sourcing project, of its node bills and of the nodes of its flow
 * (bizstatus, flowbizstatus, subflowbizstatus): not started, in process, handled (the node's bill
 * audited) and ended (the project terminated).
 */
public enum SrcBizStatusEnum {
    /**
     * These codes are what the status fields store; changing one changes what stored data means.
     */
    NOTSTART("A"), PROCESSING("B"), HANDLED("C"), ENDED("D");

    private final String val;

    SrcBizStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
