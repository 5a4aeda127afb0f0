package kd.scm.common.enums;

/**
 * The scoring status of a score task (bizstatus): to be scored, scored.
 */
public enum SrmScoreStatusEnum {
    /**
     * These are the codes stored in bizstatus; compare a field's value with getValue.
     */
    TOBESCORE("A"), SCORED("D");

    private final String value;

    SrmScoreStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
