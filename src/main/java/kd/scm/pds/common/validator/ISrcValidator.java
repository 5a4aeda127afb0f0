package kd.scm.pds.common.validator;

import java.io.Serializable;

/**
 * A validator of the sourcing validation framework: configured in pds_validatorconfig for an
 * entity and operation, and run by {@link SrcCommonValidatorHelper} on the bill.
 */
public interface ISrcValidator extends Serializable {

    /**
     * Failure is reported through the context; returning without touching it counts as success.
     */
    void validate(SrcValidatorData context);

    /** Marks the validation as failed with this message. */
    default void getUnSuccedResult(SrcValidatorData context, String message) {
        context.setSucced(false);
        context.setMessage(message);
    }
}
