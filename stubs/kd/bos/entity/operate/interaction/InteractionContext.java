package kd.bos.entity.operate.interaction;

import java.util.Map;

/**
 * Stand-in for the host platform's interaction context of an operation: parameters that the form
 * shows the user after the operation. The runner has no form to show them, so none are kept.
 */
public class InteractionContext {

    public void setCustShowParameter(Map<String, Object> custShowParameter) {
    }
}
