package kd.scm.pds.common.enums;

/**
 * The business nodes of a sourcing flow: the number of the business node row (pds_biznode) that
 * a flow's nodes and a bill template's biznode reference, and that row's id.
 */
public enum PdsBizNodeEnums {
    /**
     * Each number and id name the same preset pds_biznode row, for example N03 is id 3. A match by
     * either must agree with that data.
     */
    DEMAND("N01", 1L),
    SRCAPPLY("N02", 2L),
    PREPROJECT("N03", 3L),
    PUBLISHNOTICE("N04", 4L),
    APPLY("N05", 5L),
    PAYMANAGE("N06", 6L),
    BATCHDECISION("N07", 7L),
    PUBLISHWINNOTICE("N08", 8L);

    private final String value;
    private final long id;

    PdsBizNodeEnums(String value, long id) {
        this.value = value;
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public long getId() {
        return id;
    }
}
