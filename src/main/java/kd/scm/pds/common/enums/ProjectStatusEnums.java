package kd.scm.pds.common.enums;

/**
 * The status of a project's purchase list row (entrystatus of src_purlistf7): opened ("C") once
 * its quotes are open and it can be decided, terminated ("E") once the item has ended (its sourcing
 * failed or was stopped) and takes no further part. Before it opens a row is to be quoted ("A"), then
 * quoted ("B"); a quote set aside (its supplier failed the qualification review) is invalid ("D");
 * decided ("F") once the decision is made (also the confirmation status, cfmstatus, given to an
 * invite letter left unconfirmed when its project is decided).
 */
public enum ProjectStatusEnums {
    /**
     * The constants are declared out of letter order. Use getValue, never ordinal or compareTo, to
     * rank or store a status.
     */
    OPENED("C"),
    TERMINATED("E"),
    TOQUOTE("A"),
    QUOTED("B"),
    INVALID("D"),
    DECIDED("F");

    private final String value;

    ProjectStatusEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
