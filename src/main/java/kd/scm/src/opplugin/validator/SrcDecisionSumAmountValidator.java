/*
 * Stops submission when both the tax-inclusive and tax-exclusive totals are zero while the project
 * still has purchase-list rows that are neither discarded nor marked present.
 */
package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 校验未税总价和含税总价是否为0，如果是则提交不予操作。
 *
 * 
 */
public class SrcDecisionSumAmountValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;
	
	

	@Override
	public void validate(SrcValidatorData context) {
		this.verifyAmountNotEmpty(context);
	}

	protected void verifyAmountNotEmpty(SrcValidatorData context) {
		BigDecimal sumTaxAmount = context.getBillObj().getBigDecimal("sumtaxamount");
		BigDecimal sumAmount = context.getBillObj().getBigDecimal("sumamount");
		// Both totals must be zero for the query to run; a single nonzero total is enough to pass.
		if(sumTaxAmount.compareTo(BigDecimal.ZERO) == 0 && sumAmount.compareTo(BigDecimal.ZERO) == 0) {
			// The bill's primary key is used as the project id in the filter.
			long projectId = SrmCommonUtil.getPkValue(context.getBillObj());
			QFilter qfilter = new QFilter("project", QCP.equals, projectId);
			qfilter.and("isdiscarded", QCP.equals, "0");
			qfilter.and("ispresent", QCP.equals, "0");
			// When no such rows exist, zero totals are accepted.
			boolean existPurlist = QueryServiceHelper.exists("src_purlistf7", qfilter.toArray());
			if(existPurlist) {
				context.setMessage(ResManager.loadKDString("定标未税总价和定标含税总价不能都为0，请确认数量单价是否填写，如填写请点击综合计算或手工填写供应商中标金额后再提交。",
						"SrcDecisionSumAmountValidator_1", "scm-src-opplugin", new Object[0]));
				context.setSucced(false);
			}
		}
	}
}
