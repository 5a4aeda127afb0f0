/*
 * Runs the contract push check on a batch decision, but only for the unaudit operation; every
 * other operation gets a new result with no check. The shared change validation for
 * src_decision_purlist must pass first. The project it returns goes to
 * SrcContractHasPushValidator, and any failure message is copied into the result.
 */
package kd.scm.src.opplugin.validator;

import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.contract.SrcContractHasPushValidator;
import kd.scm.src.common.util.SrcBidChangeUtil;

public class SrcBatchDecisionHasPushValidator implements IDataValidateService {
    private static final long serialVersionUID = 1L;

    @Override
    public ValidateResult validate(ValidateEvent validateEvent) {

        Object opKey = validateEvent.getParams().get("opkey");
        if (!"unaudit".equals(opKey)) {
            return new ValidateResult();
        }

        ValidateResult result =
                SrcBidChangeUtil.commonValidate(validateEvent, "src_decision_purlist");
        // A failed common check is returned as it is, so the contract check runs only with the
        // project object from a successful common check.
        if (!result.isSuccess()) {
            return result;
        }

        SrcValidatorData context = new SrcValidatorData();
        context.setBillObj(result.getProjectObj());
        ISrcValidator validator = new SrcContractHasPushValidator();
        validator.validate(context);
        if (!context.isSucced()) {
            result.setSuccess(false);
            result.setMessage(context.getMessage());
        }
        return result;
    }

}
