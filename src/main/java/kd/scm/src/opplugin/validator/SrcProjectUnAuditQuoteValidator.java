/*
 * Rejects un-auditing when SrcQuoteUtil reports that a supplier has already quoted on the bill. It
 * then sets the failure flag and a localized message; otherwise this validator does not modify the
 * context.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.util.SrcQuoteUtil;

/**
 * 反审核时已有供应商报价
 */
public class SrcProjectUnAuditQuoteValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        DynamicObject billObj = context.getBillObj();
        if (SrcQuoteUtil.isSupplierQuoted(billObj)) {
            context.setSucced(false);
            context.setMessage(ResManager.loadKDString("已有供应商报价，不允许反审核。", "SrcProjectUnAuditQuoteValidator_0", "scm-src-opplugin"));
        }
    }
}
