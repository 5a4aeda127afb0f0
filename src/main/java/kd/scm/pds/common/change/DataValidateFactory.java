package kd.scm.pds.common.change;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The validations of a change bill: runs those that apply to it (given by the application) in
 * order on one event, and stops at the first that refuses.
 */
public abstract class DataValidateFactory {

    private final ValidateEvent validateEvent;

    protected DataValidateFactory(DynamicObject obj) {
        // One event serves all the validations, so parameters set on it reach each of them.
        this.validateEvent = new ValidateEvent(obj);
    }

    public ValidateEvent getValidateEvent() {
        return validateEvent;
    }

    /** The validations that apply to the change bill, in the order they run. */
    protected abstract List<IDataValidateService> getValidateServices();

    /** The first refusal, or a success when every validation lets the change through. */
    public ValidateResult validate() {
        for (IDataValidateService service : getValidateServices()) {
            ValidateResult result = service.validate(validateEvent);
            if (!result.isSuccess()) {
                // The refusing result is returned as it is, with any project or component data it
                // set; later validations are skipped.
                return result;
            }
        }
        // A fresh result is returned, so data found by passing validations is not carried out.
        return new ValidateResult();
    }
}
