package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

/**
 * Stand-in for the host platform's conversion result: whether it succeeded, why not, and the
 * target bills it made (with their ids, not yet saved).
 */
public class ConvertOperationResult {

    private boolean success = true;
    private String message;
    private final List<DynamicObject> targets = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    /** Marks the conversion failed with this message. */
    public void fail(String message) {
        this.success = false;
        this.message = message;
    }

    public List<DynamicObject> getTargets() {
        return targets;
    }

    /** The target bills, their references filled by the provider. */
    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, DynamicObjectType type) {
        provider.fillReferenceData(targets.toArray(new Object[0]), type);
        return new ArrayList<>(targets);
    }
}
