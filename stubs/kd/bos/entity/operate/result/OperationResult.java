package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.interaction.InteractionContext;

/**
 * Stand-in for the host platform's operation result: success, a message, the bills that went
 * through and the errors of the others.
 */
public class OperationResult {

    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> errors = new ArrayList<>();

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

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<OperateErrorInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    /** The operation's errors: the same list as {@link #getAllErrorOrValidateInfo()}. */
    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }

    /** What the form shows the user afterwards; the runner has no form, so nothing is kept. */
    public void setInteractionContext(InteractionContext interactionContext) {
    }
}
