package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/**
 * Stand-in for the host platform's error of an operation: the bill it is about and its message.
 */
public class OperateErrorInfo {

    private Object pkValue;
    private String message;
    private ErrorLevel level = ErrorLevel.Error;

    /** An error about no bill in particular; its message and level are set after. */
    public OperateErrorInfo() {
    }

    public OperateErrorInfo(Object pkValue, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.message = message;
        this.level = level;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getMessage() {
        return message;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }
}
