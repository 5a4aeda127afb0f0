package kd.bos.openapi.common.result;

/**
 * Stand-in for the host platform's open API answer: whether the call succeeded, and its data.
 */
public class OpenApiResult {

    private final boolean status;
    private final Object data;

    public OpenApiResult(boolean status, Object data) {
        this.status = status;
        this.data = data;
    }

    public boolean isStatus() {
        return status;
    }

    public Object getData() {
        return data;
    }
}
