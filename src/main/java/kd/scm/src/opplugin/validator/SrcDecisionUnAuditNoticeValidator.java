/*
 * Blocks the operation while a sou_notice record points back at this bill through srcbilltype and
 * srcbillid, has a biztype of 5 or D, and is flagged as allowing operation.
 */
package kd.scm.src.opplugin.validator;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 反审核校验，已发送公告时不允许操作
 * 
 *
 */
public class SrcDecisionUnAuditNoticeValidator implements ISrcValidator {

	@Override
	public void validate(SrcValidatorData validatorData) {
		List<String> bizTypeList = Arrays.asList("5", "D");
		// Matching srcbilltype to the context's business object keeps notices from other bill
		// types that share the same id from counting.
		QFilter qfilter = new  QFilter("srcbilltype", QCP.equals, validatorData.getBizObject());
		qfilter.and("srcbillid", QCP.equals, SrmCommonUtil.getPkValue(validatorData.getBillObj()));
		qfilter.and("biztype", QCP.in, bizTypeList);
		qfilter.and("isallowoperate", QCP.equals, true);
		// One matching notice is enough to fail.
		boolean isPushed = QueryServiceHelper.exists("sou_notice", qfilter.toArray());
		if(isPushed) {
			this.getUnSuccedResult(validatorData, ResManager.loadKDString("此项目已发送公告，请先反审核并删除相应公告后再操作。",
					"SrcDecisionUnAuditNoticeValidator_0", "scm-src-opplugin", new Object[0]));
		}
	}

}
