package kd.bos.openapi.common.result;

/**
 * Stand-in for the host platform's open API answer: whether the call succeeded, its message and
 * its data.
 */
public class OpenApiResult {

    private final boolean status;
    private final String message;
    private final Object data;

    public OpenApiResult(boolean status, String message, Object data) {
        this.status = status;
        this.message = message;
        this.data = data;
    }

    public boolean isStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
