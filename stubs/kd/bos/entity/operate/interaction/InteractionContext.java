package kd.bos.entity.operate.interaction;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host platform's interaction context of an operation: parameters that the form
 * shows the user after the operation.
 */
public class InteractionContext {

    private Map<String, Object> custShowParameter = new HashMap<>();

    public Map<String, Object> getCustShowParameter() {
        return custShowParameter;
    }

    public void setCustShowParameter(Map<String, Object> custShowParameter) {
        this.custShowParameter = custShowParameter;
    }
}
