package kd.scm.pds.common.enums;

/**
 * The preset evaluation grades of experts (src_evaluategrade rows, by id) that the application
 * acts on: terminate, whose expert is disabled.
 */
public enum EvaluateGradeEnums {
    /**
     * This must equal the id of the preset terminate row in src_evaluategrade.
     */
    TERMINATE(4L);

    private final long id;

    EvaluateGradeEnums(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
