package kd.scm.pds.common.enums;

/**
 * The status of a project's purchase list row (entrystatus of src_purlistf7): opened ("C") once
 * its quotes are open and it can be decided; decided ("D") once the decision is made (also the
 * confirmation status, cfmstatus, of an invite letter left unconfirmed when its project is decided);
 * terminated ("E") once the item has ended (its sourcing failed or was stopped) and takes no further
 * part.
 */
public enum ProjectStatusEnums {
    OPENED("C"),
    DECIDED("D"),
    TERMINATED("E");

    private final String value;

    ProjectStatusEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
