package kd.scm.pds.common.enums;

/**
 * The ways a negotiation bill (src_negotiatebill) is held (negotiatetype): online, where the
 * suppliers quote by a deadline ("1"), or offline, the results entered by purchase list item
 * ("2") or by package ("3"); offline negotiations are opened when the bill is audited.
 */
public enum SrcNegotiatetypeEnums {
    /**
     * The stored negotiatetype codes. The two offline ways differ only in whether results are
     * entered by item or by package.
     */
    ONLINE("1"),
    OFFLINE_PURLIST("2"),
    OFFLINE_PACKAGE("3");

    private final String value;

    SrcNegotiatetypeEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
