package kd.scm.pds.common.change;

/**
 * The answer of a change as a whole: refused by a validation (its message), or handled (the
 * handling's answer, with the log of what it changed).
 */
public class DataChangeResult {

    /**
     * False by default, so a result counts as refused until success is set.
     */
    private boolean success;
    /**
     * This is the validation's refusal message; a handling's message is in handleResult.
     */
    private String message;
    private HandleResult handleResult;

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

    public HandleResult getHandleResult() {
        return handleResult;
    }

    public void setHandleResult(HandleResult handleResult) {
        this.handleResult = handleResult;
    }
}
