/*
 * Blocks un-auditing once PdsNoticeSupUtil reports that a notice has been sent to suppliers for
 * the bill, and fails with a message.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.util.PdsNoticeSupUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 反审核校验，如果已发送通知书，则不允许进行反审核
 * 
 *
 */
public class SrcDecisionUnAuditNoticeSupValidator implements ISrcValidator {

	@Override
	public void validate(SrcValidatorData validatorData) {
		DynamicObject billObj = validatorData.getBillObj();
		boolean isSendNoticeSup = PdsNoticeSupUtil.isSendNoticeSup(billObj);
		if (isSendNoticeSup) {
			// No other check runs here, so a bill with no sent notice always passes.
			validatorData.setSucced(false);
			validatorData.setMessage(ResManager.loadKDString("已发通知书，不允许反审核。",
					"SrcDecisionUnAuditNoticeSupValidator_0", "scm-src-opplugin", new Object[0]));

		}
	}

}
