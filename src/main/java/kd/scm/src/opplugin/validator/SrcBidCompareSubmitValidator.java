/*
 * Blocks submission whenever SrcNegotiateUtil.checkNegIsEnd returns true for the project, and
 * otherwise marks the validation as succeeded.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.util.SrcNegotiateUtil;

public class SrcBidCompareSubmitValidator implements ISrcValidator {
    @Override
    public void validate(SrcValidatorData validatorData) {
        // The primary key is parsed from its string form. A zero id returns without setting either
        // success or failure.
        long projectId = Long.parseLong(validatorData.getBillObj().getPkValue().toString());
        if (projectId == 0) {
            return;
        }
        if (SrcNegotiateUtil.checkNegIsEnd(projectId, false)) {
            getUnSuccedResult(validatorData, ResManager.loadKDString("议标未结束，不允许提交。", "SrcBidCompareSubmitValidator_0",
                    "scm-src-opplugin", new Object[0]));
            return;
        }
        validatorData.setSucced(true);
    }

}
