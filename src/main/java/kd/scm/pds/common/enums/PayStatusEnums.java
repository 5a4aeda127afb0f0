package kd.scm.pds.common.enums;

/**
 * The status of a supplier's payment row of a project's fees (src_payment.entrystatus): to pay
 * ("A") when the row is made, paid and waiting for confirmation ("B"), confirmed ("C"), and after
 * the decision the bond returned ("D"), transferred ("E") or carried over ("F").
 */
public enum PayStatusEnums {
    /**
     * The letters are what entrystatus stores. FeeManageUtils deletes only NOPAY rows and returns
     * bonds only on CONFIRMED rows.
     */
    NOPAY("A"),
    NOCONFIRM("B"),
    CONFIRMED("C"),
    RETURNED("D"),
    TRANSFERED("E"),
    CARRYOVER("F");

    private final String value;

    PayStatusEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
