/*
 * Fails a src_decision bill when no entry row has a positive untaxed amount, taxed amount,
 * orderratio or orderratio1. Bills with another entity key, and projects whose source type number
 * is one of the two scheme-award values, are skipped.
 */
package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 校验中标未税金额，中标未税占比，中标含税金额，中标含税占比不能同时为0。
 * 
 *
 */
public class SrcDecisionWinSupplierValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData context) {
		this.verifyAmountOrRatio(context);
	}


	protected void verifyAmountOrRatio(SrcValidatorData context) {
		String pentitykey = context.getBillObj().getString("pentitykey");
		if(!Objects.equals(pentitykey,"src_decision")) {
			return ; 
		} 
		// 方案征集的情况，不需要校验这部分
		String sourceType = context.getBillObj().getString("projectf7.sourcetype.number");
		Set<String> sourceTypeSet = PdsCommonUtils.buildSet(new String[] { SourceTypeEnums.SCHEME_AWARD.getValue(),
				SourceTypeEnums.SCHEME_AWARD2.getValue()});
		if(sourceTypeSet.contains(sourceType)) {
			return ;
		}
		DynamicObjectCollection entryRows = context.getBillObj().getDynamicObjectCollection("entryentity");
		StringBuilder message = new StringBuilder();
		// A single row with any positive field is enough to pass; a lone row with taxamount 5 and
		// everything else 0 passes. An empty entry list fails, because anyMatch on no rows returns
		// false.
		if(!entryRows.stream()
				 .anyMatch(e -> e.getBigDecimal("amount").compareTo(BigDecimal.ZERO) > 0 || 
						 	  e.getBigDecimal("taxamount").compareTo(BigDecimal.ZERO) > 0 || 
						 	  e.getBigDecimal("orderratio").compareTo(BigDecimal.ZERO) > 0 || 
						 	  e.getBigDecimal("orderratio1").compareTo(BigDecimal.ZERO) > 0)) {
			 message.append(ResManager.loadKDString("中标未税金额、中标未税占比、中标含税金额、中标含税占比均为0，请综合计算后再提交。",
					 "SrcDecisionWinSupplierValidator_0", "scm-src-opplugin", new Object[0]));
		}
		// At most one message can be added, so this only fails when the check above found no
		// positive row.
		if(message.length() > 0) {
			context.setSucced(false);
			context.setMessage(message.toString());
		}
	}



}
