package kd.scm.src.common.change;

import kd.scm.pds.common.change.DataChangeResult;
import kd.scm.pds.common.change.DataHandleFactory;
import kd.scm.pds.common.change.DataValidateFactory;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.ValidateResult;

/**
 * Makes a change of a sourcing change bill: its validations first; only when none refuses, the
 * handling that applies the change. The answer carries the refusal's message, or the handling's
 * answer and log.
 */
public class SrcDataChangeBuilder {

    private final DataValidateFactory validateFactory;
    private final DataHandleFactory handleFactory;

    public SrcDataChangeBuilder(DataValidateFactory validateFactory, DataHandleFactory handleFactory) {
        this.validateFactory = validateFactory;
        this.handleFactory = handleFactory;
    }

    public DataChangeResult execute() {
        DataChangeResult result = new DataChangeResult();
        // On a refusal only the message is set: success is not set and the handling never runs.
        ValidateResult validateResult = validateFactory.validate();
        if (!validateResult.isSuccess()) {
            result.setMessage(validateResult.getMessage());
            return result;
        }
        HandleResult handleResult = handleFactory.handle();
        // Success and message come from the handling's answer, which is kept for its log.
        result.setHandleResult(handleResult);
        result.setSuccess(handleResult.isSuccess());
        result.setMessage(handleResult.getMessage());
        return result;
    }
}
