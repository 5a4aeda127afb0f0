package kd.scm.pds.common.enums;

/**
 * The business status of a sourcing bill's process (bizstatus): not started ("A"), in process ("B")
 * and processed ("C").
 */
public enum ProcessStatusEnums {
    /**
     * The stored bizstatus letters are what persist, so compare them through getValue.
     */
    NOTSTARTED("A"), PROCESSING("B"), PROCESSED("C");

    private final String value;

    ProcessStatusEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
