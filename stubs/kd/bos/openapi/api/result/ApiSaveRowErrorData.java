package kd.bos.openapi.api.result;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the host platform's errors of one row of an open API save: its messages.
 */
public class ApiSaveRowErrorData {

    private final Set<String> rowMsg = new LinkedHashSet<>();

    public Set<String> getRowMsg() {
        return rowMsg;
    }
}
