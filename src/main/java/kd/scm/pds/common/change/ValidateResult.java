package kd.scm.pds.common.change;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The answer of a change's validation: success (true until a validation refuses) and its message,
 * with the change's project and the data of the component it checked, where it found them.
 */
public class ValidateResult {

    /**
     * True by default, so a new result counts as a pass.
     */
    private boolean success = true;
    private String message;
    /**
     * Project and component data are optional and stay null where the validation did not look them
     * up.
     */
    private DynamicObject projectObj;
    private DynamicObject chgCompObj;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public DynamicObject getProjectObj() {
        return projectObj;
    }

    public void setProjectObj(DynamicObject projectObj) {
        this.projectObj = projectObj;
    }

    public DynamicObject getChgCompObj() {
        return chgCompObj;
    }

    public void setChgCompObj(DynamicObject chgCompObj) {
        this.chgCompObj = chgCompObj;
    }
}
