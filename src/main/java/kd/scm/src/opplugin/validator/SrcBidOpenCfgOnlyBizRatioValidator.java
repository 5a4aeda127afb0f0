/*
 * Refuses a setting in which the technical, business-composite and combined ratios are all zero
 * and the expert business-score flag is off. It tells the user to use the quotation process
 * instead; the plain business ratio plays no part in this check.
 */
package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 保存校验器-评标设置
 * <p>如果技术占比、商务综合占比、综合评标占比均为0，且不需要专家评商务分，则不需要评标，请使用询报价流程</p>
 */
public class SrcBidOpenCfgOnlyBizRatioValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData context) {
		DynamicObject billObj = context.getBillObj();
		// Null ratios are read as zero, so an unfilled field counts toward the all-zero case.
		BigDecimal ratio_tec = (billObj.getBigDecimal("ratio_tec") == null ? BigDecimal.ZERO : billObj.getBigDecimal("ratio_tec")); // 技术占比
		BigDecimal ratio_oth = (billObj.getBigDecimal("ratio_oth") == null ? BigDecimal.ZERO : billObj.getBigDecimal("ratio_oth")); // 商务综合占比
		BigDecimal ratio_syn = (billObj.getBigDecimal("ratio_syn") == null ? BigDecimal.ZERO : billObj.getBigDecimal("ratio_syn")); // 综合评标占比

		boolean isBizScore = billObj.getBoolean("isbizscore"); // 是否专家评商务分(评委通过评标助手评商务分)
		
		StringBuilder message = new StringBuilder();
		// 如果技术占比、商务综合占比、综合评标占比均为0，并且不需要专家评商务分(评委通过评标助手评商务分)，则不需要评标，请使用询报价流程
		if ((ratio_tec.compareTo(BigDecimal.ZERO) == 0) && (ratio_oth.compareTo(BigDecimal.ZERO) == 0)
				&& (ratio_syn.compareTo(BigDecimal.ZERO) == 0) && !isBizScore) {
			message.append(ResManager.loadKDString(
					"如果技术占比、商务综合占比、综合评标占比均为0，且不需要专家评商务分(评委通过评标助手评商务分没有勾选)，则不需要评标，请使用询报价流程。",
					"SrcBidOpenCfgOnlyBizRatioValidator_1", "scm-src-opplugin", new Object[0])).append("\n");
		}
		
		// 返回错误信息
		if (message.length() > 0) {
			getUnSuccedResult(context, message.toString());
		}
	}

}
