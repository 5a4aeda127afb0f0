/*
 * Does the opposite of the push check: for every operation except unaudit, it runs the common
 * src_decision_purlist validation and then SrcDecisionNegotiateOpenValidator on the returned
 * project.
 */
package kd.scm.src.opplugin.validator;

import kd.scm.pds.common.change.IDataValidateService;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.util.SrcBidChangeUtil;

public class SrcBatchDecisionNegOpenValidator implements IDataValidateService {
    private static final long serialVersionUID = 1L;

    @Override
    public ValidateResult validate(ValidateEvent validateEvent) {

        Object opKey = validateEvent.getParams().get("opkey");
        // Unaudit gets a new result without any check, so reversing an audit is never blocked by
        // this validator.
        if ("unaudit".equals(opKey)) {
            return new ValidateResult();
        }

        ValidateResult result =
                SrcBidChangeUtil.commonValidate(validateEvent, "src_decision_purlist");
        if (!result.isSuccess()) {
            return result;
        }

        SrcValidatorData context = new SrcValidatorData();
        context.setBillObj(result.getProjectObj());
        ISrcValidator validator = new SrcDecisionNegotiateOpenValidator();
        validator.validate(context);
        // The inner validator reports through the context, so its outcome and message are moved
        // into the returned result.
        if (!context.isSucced()) {
            result.setSuccess(false);
            result.setMessage(context.getMessage());
        }
        return result;
    }

}
