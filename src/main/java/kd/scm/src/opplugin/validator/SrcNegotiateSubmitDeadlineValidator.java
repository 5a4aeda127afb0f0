/*
 * On submit of a negotiation bill, checks the quote deadline when the negotiation type is online
 * or the open type is "3". In those cases the deadline must be present and must not already be
 * past. Every other combination returns without touching the context.
 */
package kd.scm.src.opplugin.validator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pds.common.enums.SrcNegotiatetypeEnums;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * @Description 询报价提交，供应商报价截止时间校验
 */
public class SrcNegotiateSubmitDeadlineValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData validatorData) {
        DynamicObject negBillObj = validatorData.getBillObj();
        String negotiateType = negBillObj.getString("negotiatetype");
        String opentype = negBillObj.getString("opentype");
        // Objects.equals tolerates null field values, and either condition alone triggers the
        // deadline checks.
        if (Objects.equals(SrcNegotiatetypeEnums.ONLINE.getValue(), negotiateType) || Objects.equals("3", opentype)) {
            // 线上议价或自动开标时校验报价截止时间不为空且晚于当前时间
            Date deadline = negBillObj.getDate("deadline");
            // Returning here keeps the time comparison below from ever seeing a null deadline.
            if (null == deadline) {
                validatorData.setMessage(ResManager.loadKDString("线上议价或自动开标，报价截止时间不能为空。", "SrcNegotiateSubmitDeadlineValidator_2", "scm-src-opplugin", new Object[0]));
                validatorData.setSucced(false);
                return;
            }
            // after() is strict, so a deadline equal to now passes. With a deadline of 10:00:00
            // and a current time of 10:00:01, the bill fails.
            if (TimeServiceHelper.now().after(deadline)) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String message = String.format(ResManager.loadKDString("报价截止时间(%1$s)必须大于当前时间(%2$s)。", "SrcNegotiateSubmitDeadlineValidator_1", "scm-src-opplugin", new Object[0]),
                        sdf.format(deadline), sdf.format(TimeServiceHelper.now()));
                validatorData.setMessage(message);
                validatorData.setSucced(false);
            }
        }
    }
}
