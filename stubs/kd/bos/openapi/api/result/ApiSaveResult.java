package kd.bos.openapi.api.result;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform's answer of an open API save: one item a saved (or refused) row.
 */
public class ApiSaveResult {

    private final List<ApiSaveItemData> result = new ArrayList<>();

    public List<ApiSaveItemData> getResult() {
        return result;
    }
}
