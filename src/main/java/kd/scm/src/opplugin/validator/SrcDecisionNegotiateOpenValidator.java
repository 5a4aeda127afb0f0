/*
 * Blocks submission while any negotiation bill linked to the project still has its quote bid
 * unopened. validate hands off to verifyNegotiateOpenStatus, which runs one existence query on
 * src_negotiatebill and reports failure through the inherited getUnSuccedResult helper.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 校验是否开标成功，关联的议价单都开标完成后，才予以提交。
 *
 */
public class SrcDecisionNegotiateOpenValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData context) {
		this.verifyNegotiateOpenStatus(context);
	}

	/**
	 * 校验项目关联的议价单是否未全部开标。
	 */
	protected void verifyNegotiateOpenStatus(SrcValidatorData context) {
		// The bill's own primary key is matched against the project field of the negotiation
		// bills.
		long projectId = SrmCommonUtil.getPkValue(context.getBillObj());
		QFilter qfilter = new  QFilter("project", QCP.equals, projectId);
		qfilter.and("isquotebidopen", QCP.equals, "0");
		// Finding one unopened bill is enough to fail, so the full rows are never loaded.
		boolean isUnQuoteBidOpen = QueryServiceHelper.exists("src_negotiatebill", qfilter.toArray());
		if(isUnQuoteBidOpen) {
			this.getUnSuccedResult(context, ResManager.loadKDString("该项目关联的议价单没有全部开标，请先开标处理后，再提交。",
					"SrcDecisionNegotiateOpenValidator_0", "scm-src-opplugin", new Object[0]));
		}
	}

}
