package kd.scm.pds.common.enums;

/**
 * The decision result of a supplier's quote row (result and sysresult of src_purlistf7, result of
 * the business review src_bidassess_biz): won ("1", as the win letter), lost ("3"), not
 * recommended ("4"), failed the qualification review ("6").
 */
public enum ResultStatusEnums {
    /**
     * FeeManageUtils counts only WIN as a win, so every other supplier's payment row gets LOSE.
     */
    WIN("1"), LOSE("3"), NOTRECOMMEND("4"), NOPASSAPTITUDE("6");

    private final String value;

    ResultStatusEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
