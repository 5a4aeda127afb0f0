package kd.scm.pds.common.change;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * What the handling of a change works on: the change bill and the parameters the operation hands
 * it (the change's component data by component key, and the operation key under "opkey").
 */
public class HandleEvent {

    private DynamicObject obj;
    /**
     * Starts empty. setParams stores the caller's map itself rather than a copy, so later changes
     * to that map show here.
     */
    private Map<String, Object> params = new HashMap<>();

    public HandleEvent(DynamicObject obj) {
        this.obj = obj;
    }

    public DynamicObject getObj() {
        return obj;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
