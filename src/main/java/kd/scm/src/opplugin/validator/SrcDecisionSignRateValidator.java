/*
 * Requires the signing-supplier sign rates under each decision entry to add up to exactly 100.
 * Only bills whose pentitykey is src_decision are checked, and other bills pass untouched.
 */
package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 校验每行签约供应商分配比例之和必须为100。
 * 
 *
 */
public class SrcDecisionSignRateValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData context) {
		this.verifySignRate(context);
	}


	protected void verifySignRate(SrcValidatorData context) {
		String pentitykey = context.getBillObj().getString("pentitykey");
		if(!Objects.equals(pentitykey,"src_decision")) {
			return ;
		} 
		DynamicObjectCollection entryRows = context.getBillObj().getDynamicObjectCollection("entryentity");
		for(DynamicObject entryRow : entryRows) {
			DynamicObjectCollection subRows = entryRow.getDynamicObjectCollection("subentryentity");
			// An entry with no sub-rows sums to zero and therefore fails.
			BigDecimal signRate = subRows.stream()
										 .map(e -> e.getBigDecimal("signrate"))
										 .reduce(BigDecimal.ZERO, BigDecimal::add);
			// compareTo ignores scale, so a sum of 100.00 counts as 100.
			if(signRate.compareTo(new BigDecimal(100)) != 0) {
				// The sum is shown rounded to two places; 99.999 displays as 100.00 even though it
				// failed.
				String rate = signRate.setScale(2, RoundingMode.HALF_DOWN).toString();
				// Each failing entry overwrites the message, so only the last failing entry's sum
				// is shown.
				context.setMessage(String.format(ResManager.loadKDString("签约供应商分配比例之和(%1$s)，不等于100，请重新设置。",
						"SrcDecisionSignRateValidator_0", "scm-src-opplugin", new Object[0]), rate));
				context.setSucced(false);
			}
		}
	}


}
