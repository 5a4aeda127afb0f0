package kd.scm.common.enums;

/**
 * A bill's status (billstatus): saved, submitted, audited.
 */
public enum BillStatusEnum {
    /**
     * These are the stored billstatus codes; compare a field's value with getVal, not with name().
     */
    SAVE("A"), SUBMIT("B"), AUDIT("C");

    private final String val;

    BillStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
