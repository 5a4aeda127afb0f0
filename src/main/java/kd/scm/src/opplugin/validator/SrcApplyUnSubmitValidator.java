/*
 * Blocks withdrawing a sourcing application once any of its src_detail rows, matched on billid,
 * has a demandstatus other than A.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * @Title: SrcApplyUnSubmitValidator.java
 * @Description: 寻源申请撤销校验器
 */
public class SrcApplyUnSubmitValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData validatorData) {
		QFilter qfilter = new QFilter("billid", "=", SrmCommonUtil.getPkValue(validatorData.getBillObj()));
		// Detail rows still in status A do not block; a single row in any other status is enough
		// to fail the withdrawal.
		qfilter.and("demandstatus", "!=", "A");
		if (QueryServiceHelper.exists("src_detail", qfilter.toArray())) {
			validatorData.setMessage(ResManager.loadKDString("已下推项目立项，不允许撤销。请删除对应的项目立项后再撤销。", "SrcApplyUnSubmitValidator_0", "scm-src-opplugin"));
			validatorData.setSucced(false);
		}
	}
}
