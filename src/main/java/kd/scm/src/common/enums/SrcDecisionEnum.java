package kd.scm.src.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The signing types (contracttype) of a decision's entry row: the code is the number of suppliers
 * that sign the contract for the row, the content its name.
 */
public enum SrcDecisionEnum {
    SINGLE("1", "单家签约"),
    DOUBLE("2", "两家签约");

    private final String code;
    private final String content;

    SrcDecisionEnum(String code, String content) {
        this.code = code;
        this.content = content;
    }

    /** The name of the signing type with this code; "" when there is none. */
    public static String getContentByCode(String code) {
        for (SrcDecisionEnum type : values()) {
            if (type.code.equals(code)) {
                // The resource key is built from the code, for example SrcDecisionEnum_1. The
                // content is the default text.
                return ResManager.loadKDString(type.content, "SrcDecisionEnum_" + code, "scm-src-common");
            }
        }
        // An unknown or null code gives "".
        return "";
    }
}
