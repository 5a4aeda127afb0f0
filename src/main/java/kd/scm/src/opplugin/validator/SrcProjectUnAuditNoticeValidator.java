/*
 * Rejects un-auditing a bill once PdsNoticeSupUtil reports that suppliers have been notified for
 * it. It sets the failure flag and a localized message, and on a pass it leaves the context
 * untouched.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.util.PdsNoticeSupUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 反审核时已通知供应商
 */
public class SrcProjectUnAuditNoticeValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        DynamicObject billObj = context.getBillObj();
        if (PdsNoticeSupUtil.isNoticeSup(billObj)) {
            context.setSucced(false);
            context.setMessage(ResManager.loadKDString("已通知供应商，不允许反审核。", "SrcProjectUnAuditNoticeValidator_0", "scm-src-opplugin"));
        }
    }
}
