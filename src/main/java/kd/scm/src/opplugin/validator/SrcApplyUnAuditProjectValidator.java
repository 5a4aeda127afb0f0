/*
 * Blocks unapproving a project-type sourcing application while a src_project record still points
 * at it through srcapply. Non-project bills (isproject "0") pass without a query.
 */
package kd.scm.src.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * @Title: SrcApplyUnAuditProjectValidator
 * @Description: 寻源申请反审核启动项目校验
 */
public class SrcApplyUnAuditProjectValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	/**
	 * Names the bill fields that must be loaded before validate runs, including isproject read
	 * below.
	 */
	public Set<String> getOnPreparePropertys() {
		Set<String> propertys = new HashSet<>(8);
		propertys.add("isproject");
		propertys.add("sourcetype2");
		propertys.add("srctype2");
		return propertys;
	}

	@Override
	public void validate(SrcValidatorData validatorData) {
		// 非项目申请
		if ("0".equals(validatorData.getBillObj().getString("isproject"))) {
			return;
		}
		QFilter qfilter = new QFilter("srcapply", "=", SrmCommonUtil.getPkValue(validatorData.getBillObj()));
		// Projects whose bizstatus is D or E are left out, so only projects in any other status
		// block the unapproval.
		qfilter.and("bizstatus", "not in", PdsCommonUtils.buildSet(new String[] { "D", "E" }));
		if (QueryServiceHelper.exists("src_project", qfilter.toArray())) {
			getUnSuccedResult(validatorData, ResManager.loadKDString("该寻源申请已下推项目启动，不允许反审核，请删除对应的项目启动后再反审核。", "SrcApplyUnAuditProjectValidator_0", "scm-src-opplugin"));
		}
	}
}
