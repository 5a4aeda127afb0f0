package kd.scm.pds.common.change;

import java.io.Serializable;

import kd.scm.pds.common.extplugin.IExtendPlugin;

/**
 * A validation of a change bill, registered as an extension plug-in: it answers whether the change
 * may be made.
 */
public interface IDataValidateService extends IExtendPlugin, Serializable {

    ValidateResult validate(ValidateEvent validateEvent);

    /** Marks the result as refused with this message, and gives it back. */
    default ValidateResult getUnSuccedResult(ValidateResult result, String message) {
        // The passed result is changed in place, so any project or component data already on it
        // stays.
        result.setSuccess(false);
        result.setMessage(message);
        return result;
    }
}
