package kd.scm.src.common.enums;

/**
 * The bill statuses (billstatus) of a sourcing project's bills as its flow reads them: submitted
 * ("B") and audited ("C").
 */
public enum SrcProjectEnum {
    /**
     * Same codes as SrcSourceStateEnum's SUBMIT and AUDIT.
     */
    SUBMIT("B"),
    AUDIT("C");

    private final String code;

    SrcProjectEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
