/*
 * Rejects un-auditing when SrcTenderUtil reports that a supplier has already tendered on the bill.
 * It then sets the failure flag and a localized message; otherwise this validator does not modify
 * the context.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.util.SrcTenderUtil;

/**
 * 反审核时已有供应商投标
 */
public class SrcProjectUnAuditTenderValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        DynamicObject billObj = context.getBillObj();
        if (SrcTenderUtil.isSupplierTendered(billObj)) {
            context.setSucced(false);
            context.setMessage(ResManager.loadKDString("已有供应商投标，不允许反审核。", "SrcProjectUnAuditTenderValidator_0",
                    "scm-src-opplugin"));
        }
    }
}
