/*
 * Stops a negotiation bill from being opened before its quote deadline. If "deadline" is set and
 * the current server time is still earlier, the check fails with both times formatted as
 * "yyyy-MM-dd HH:mm:ss". A null deadline skips the check and leaves the result unchanged.
 */
package kd.scm.src.opplugin.validator;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * @Description 询报价开标，报价截止时间校验
 */
public class SrcNegotiateOpenDeadlineValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData validatorData) {
        DynamicObject negBillObj = validatorData.getBillObj();
        Date deadline = negBillObj.getDate("deadline");
        // before() is strict, so opening exactly at the deadline is allowed.
        if (deadline != null && TimeServiceHelper.now().before(deadline)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The current time is read again when the message is built, so the time shown can be
            // slightly later than the one compared.
            String message = String.format(ResManager.loadKDString("当前时间(%1$s)早于报价截止时间(%2$s), 不允许开标。", "SrcNegotiateOpenDeadlineValidator_0", "scm-src-opplugin", new Object[0]),
                    sdf.format(TimeServiceHelper.now()), sdf.format(deadline));
            validatorData.setSucced(false);
            validatorData.setMessage(message);
            return;
        }
    }
}
