package kd.scm.pds.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The letters sent to suppliers (supletterstype), whose values are also the decision results of a
 * supplier's purchase list row (result): won ("1"), shortlisted by an invite letter ("2"), standby
 * ("5").
 */
public enum PdsLettersTypeEnum {
    /**
     * WIN's "1" is also the value of ResultStatusEnums.WIN, so a win result and a win letter share
     * a code.
     */
    WIN("1", "中标"),
    INVITE("2", "入围"),
    STANDBY("5", "候补");

    private final String val;
    private final String name;

    PdsLettersTypeEnum(String val, String name) {
        this.val = val;
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        // The resource key is built from the value, so WIN reads PdsLettersTypeEnum_1. The Chinese
        // name is the default text.
        return ResManager.loadKDString(name, "PdsLettersTypeEnum_" + val, "scm-pds-common");
    }

    /** The letter type with this value; null when there is none. */
    public static PdsLettersTypeEnum fromVal(String val) {
        for (PdsLettersTypeEnum type : values()) {
            // equals is called on the constant's value, so a null val matches nothing and the
            // method returns null.
            if (type.val.equals(val)) {
                return type;
            }
        }
        return null;
    }
}
