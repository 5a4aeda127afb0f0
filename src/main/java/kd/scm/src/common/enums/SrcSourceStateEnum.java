package kd.scm.src.common.enums;

/**
 * The states of a project's source bills (its sourcestate, the codes of several side by side) as
 * they are printed: saved, submitted, audited (the codes of a bill's status).
 */
public enum SrcSourceStateEnum {
    /**
     * The content is returned as it stands; it is not loaded as a resource.
     */
    SAVE("A", "暂存"), SUBMIT("B", "已提交"), AUDIT("C", "已审核");

    private final String code;
    private final String content;

    SrcSourceStateEnum(String code, String content) {
        this.code = code;
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    /** The state of the code; null for an unknown one. */
    public static SrcSourceStateEnum fromCode(String code) {
        for (SrcSourceStateEnum state : values()) {
            // A null code matches nothing and gives null.
            if (state.code.equals(code)) {
                return state;
            }
        }
        return null;
    }
}
