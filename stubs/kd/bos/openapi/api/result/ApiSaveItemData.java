package kd.bos.openapi.api.result;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform's item of an open API save, one row: its id (when saved) and its errors.
 */
public class ApiSaveItemData {

    private String id;
    private final List<ApiSaveRowErrorData> errors = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<ApiSaveRowErrorData> getErrors() {
        return errors;
    }
}
