package kd.scm.pds.common.change;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of a change's handling: success and its message, and the log lines of what it
 * changed, in order.
 */
public class HandleResult {

    /**
     * True by default, so a handling that changes nothing needs no setter call.
     */
    private boolean success = true;
    private String message;
    /**
     * The list is final but mutable: log lines are added through the getter.
     */
    private final List<String> handLogList = new ArrayList<>();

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

    public List<String> getHandLogList() {
        return handLogList;
    }
}
