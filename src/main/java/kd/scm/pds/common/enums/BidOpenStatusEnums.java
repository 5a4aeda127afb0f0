package kd.scm.pds.common.enums;

/**
 * The bid opening status of a project (openstatus): not opened, technical bid opened, business
 * bid opened, all opened.
 */
public enum BidOpenStatusEnums {
    /**
     * The letters are what openstatus stores, so compare and save by getValue, not by name.
     */
    NOOPEN("A"), TECOPEN("B"), BIZOPEN("C"), OPEN("D");

    private final String value;

    BidOpenStatusEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
