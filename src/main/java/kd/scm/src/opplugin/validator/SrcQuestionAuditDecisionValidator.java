/*
 * For a price clarification (isclarify true), blocks audit once a src_decision record for the same
 * project has left the save status. Questions that are not clarifications always pass.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

public class SrcQuestionAuditDecisionValidator implements ISrcValidator{
	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData context) {
	    if(context.getBillObj().getBoolean("isclarify")) {
	        DynamicObject project = context.getBillObj().getDynamicObject("project");
	        // Matches src_decision's id against the project's primary key, so the decision shares
	        // the project's key.
	        QFilter qfilter = new QFilter("id", "=", SrmCommonUtil.getPkValue(project));
	        // Any status other than SAVE counts, including submitted and audited.
	        qfilter.and("billstatus", "!=", BillStatusEnum.SAVE.getVal());
	        if(QueryServiceHelper.exists("src_decision", qfilter.toArray())) {
	            context.setMessage(ResManager.loadKDString("该项目的定标单不是暂存状态，不允许审核此价格澄清。", "SrcQuestionAuditDecisionValidator_0", "scm-src-opplugin"));
	            context.setSucced(false);
	        }
	    }
	}

}
