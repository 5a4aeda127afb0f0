/*
 * Checks the scoring ratios of an evaluation setting when the project's flow allows manual score
 * tasks or the source type is one of four bid types. The ratios must sum to exactly 100, counting
 * only the combined ratio when scoring by project, and the message wording depends on a system
 * parameter. For open types "2" and "4" outside project scoring, the technical and business ratios
 * must both be above zero. Failures are collected and reported together.
 */
package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 保存校验器-评标设置
 * <p>开标策略：</p>
 * <p>技术+商务占比的总和必须为100%。</p>
 * <p>开标策略：先开技术标，后开商务标或并行开技术标和商务标，技术与商务的占比必须大于0%。</p>
 */
public class SrcBidOpenCfgPercentageValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData context) {
		DynamicObject billObj = context.getBillObj();
		// 寻源流程id
        long sourceFlowId = context.getBillObj().getLong("projectf7.srctype.id");
        //判断是否手工创建评分任务
        boolean isManualScoreTask = ExtParameterUtils.convertToBoolen(
                ExtParameterUtils.getExtParameterValueById("pds_flowconfig", sourceFlowId, "ismanualscoretask", false, context.getBillObj().getLong("projectf7.id"))
        );
        Set<String> sourceTypeSet = PdsCommonUtils.buildSet(new String[]{
                SourceTypeEnums.BID.getValue(), SourceTypeEnums.BID2.getValue()
                , SourceTypeEnums.BID3.getValue(), SourceTypeEnums.BID4.getValue()
        });
        //不需要在询报价等流程上编辑评标设置
        if (!isManualScoreTask && !sourceTypeSet.contains(billObj.getString("sourcetype.number"))) {
            return;
        }
		BigDecimal tecPercent =  billObj.getBigDecimal("ratio_tec"); // 技术标占比
		if (tecPercent.compareTo(BigDecimal.ZERO)==0) {
		}
		BigDecimal bizPercent = billObj.getBigDecimal("ratio_biz"); // 商务标占比
		BigDecimal othPercent = billObj.getBigDecimal("ratio_oth"); // 商务综合标占比
		BigDecimal synPercent = billObj.getBigDecimal("ratio_syn"); // 综合评标占比
		
		// Example: per-item scoring with 60 + 40 + 0 + 0 gives 100 and passes, while project
		// scoring with a combined ratio of 90 fails even if the other ratios add up to 100.
		BigDecimal all = BigDecimal.ZERO;
		if (billObj.getBoolean("isbyproject")) { // 是否按项目评分
			all = synPercent;
		} else { // 按各小项评分
			all = tecPercent.add(bizPercent).add(othPercent).add(synPercent);			
		}

		//根据系统参数，确认是否启用商务综合标
		BigDecimal hundred = new BigDecimal("100");
		StringBuilder sb = new StringBuilder();
		// compareTo treats 100.00 as equal to 100. Only the wording, not the rule, changes with
		// isratio_oth.
		if (hundred.compareTo(all) != 0) {
			Object isratio_othObj = ParamUtil.getParamObj("0DUM2+6E41IA", "isratio_oth");

			if (Objects.nonNull(isratio_othObj) && (boolean) isratio_othObj) {
				sb.append(String.format(
						ResManager.loadKDString("技术+商务+商务综合占比的总和必须为100%1$s。", "SrcBidOpenCfgPercentageValidator_0", "scm-src-opplugin", new Object[0]),
						"%"));
			} else {
				sb.append(String.format(
						ResManager.loadKDString("技术+商务占比的总和必须为100%1$s。", "SrcBidOpenCfgPercentageValidator_1", "scm-src-opplugin", new Object[0]),
						"%"));
			}
			sb.append("\n");
		}

		// 开标方式
		boolean isAllOpen = isAllOpen(billObj);
		// This check runs regardless of the sum check, so both messages can appear together.
		if (isAllOpen && !billObj.getBoolean("isbyproject")) {
			if (tecPercent.compareTo(BigDecimal.ZERO) == 0 || bizPercent.compareTo(BigDecimal.ZERO) == 0) {
				sb.append(String.format(
						ResManager.loadKDString(
								"开标方式为“先开技术标，后开商务标”或“并行开技术标和商务标”，技术与商务的占比必须大于0%1$s。",
								"SrcBidOpenCfgPercentageValidator_2", "scm-src-opplugin", new Object[0]),
						"%"));
			}
		}
		// 返回错误信息
		if (sb.length() > 0) {
			context.setMessage(sb.toString());
			context.setSucced(false);
		}
	}

	/**
	 * Returns true only for open type "2" or "4".
	 */
	private boolean isAllOpen(DynamicObject obj) {

		String openType = obj.getString("opentype");
		if ("2".equals(openType) || "4".equals(openType)) {
			return true;
		}

		return false;
	}

}
