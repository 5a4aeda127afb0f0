/*
 * Passes only when SrcClarifyUtils reports the project's clarifications as complete. The bill's
 * primary key is the project id and 0 is the second argument. The returned succed flag and message
 * decide the outcome.
 */
package kd.scm.src.opplugin.validator;

import java.util.Map;

import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SrcClarifyUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 验证澄清是否全部发送并回复（推进全部）
 *
 */
public class SrcBenefitClarifyValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData srcValidatorData) {
        Map<String, Object> resultMap = SrcClarifyUtils
                .getClarifyStatus(PdsCommonUtils.object2Long(srcValidatorData.getBillObj().getPkValue()), 0L);
        if ((boolean) resultMap.get("succed")) {
            // The flag is set in both branches, and only a failure also carries the message text.
            srcValidatorData.setSucced(true);
        } else {
            srcValidatorData.setSucced(false);
            srcValidatorData.setMessage(resultMap.get("message").toString());
        }
    }
}
