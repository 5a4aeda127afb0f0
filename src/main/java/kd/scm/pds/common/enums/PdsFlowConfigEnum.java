package kd.scm.pds.common.enums;

/**
 * Kinds of sourcing flow, by the number of the source class (sourceclass) a project names.
 */
public enum PdsFlowConfigEnum {
    /** 快速寻源（询比） */
    QUICK_PUR("C011402");

    /**
     * The sourceclass number that is compared against, so it must match the preset source class.
     */
    private final String code;

    PdsFlowConfigEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
