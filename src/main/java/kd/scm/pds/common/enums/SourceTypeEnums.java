package kd.scm.pds.common.enums;

/**
 * The sourcing methods: the number of the source type row (pds_sourcetype) that a project names in
 * its sourcetype field, and that row's id.
 */
public enum SourceTypeEnums {
    /**
     * Each number and id name the same preset pds_sourcetype row, for example C0105 is id 5.
     * ExtFilterUtils compares by id.
     */
    BID("C0101", 1L),
    BID2("C0102", 2L),
    BID3("C0103", 3L),
    BID4("C0104", 4L),
    NEGOTIATE_SOLE("C0105", 5L),
    NEGOTIATE_SOLE2("C0106", 6L),
    SCHEME_AWARD("C0107", 7L),
    SCHEME_AWARD2("C0108", 8L),
    INPUT_PRICE("C0109", 9L),
    CONFIRM_PRICE("C0110", 10L),
    DIRECT_PUR("C0111", 11L),
    NET_PUR("C0112", 12L),
    INTERNAL_SALE("C0113", 13L),
    SELL_OFF("C0114", 14L);

    private final String value;
    private final long id;

    SourceTypeEnums(String value, long id) {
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
