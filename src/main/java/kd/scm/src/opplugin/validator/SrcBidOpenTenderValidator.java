/*
 * Fails the bid-opening tender list when any entry row marked as discarded has a blank reason.
 * Otherwise it sets the result to success.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

import org.apache.commons.lang3.StringUtils;

/**
 * @description :发起方，投标人可开标列表，废标必填原因
 */
public class SrcBidOpenTenderValidator implements ISrcValidator {

	@Override
	public void validate(SrcValidatorData validatorData) {
		DynamicObjectCollection cols = validatorData.getBillObj().getDynamicObjectCollection("entryentity");
		// Only discarded rows are tested, and a reason that holds only whitespace counts as blank.
		boolean flag = cols.stream().filter(col -> col.getBoolean("isdiscard"))
				.anyMatch(col -> StringUtils.isBlank(col.getString("reason")));
		if (flag) {
			this.getUnSuccedResult(validatorData,
					ResManager.loadKDString("请填写废标原因。", "SrcBidOpenTenderValidator_0", "scm-src-opplugin",
							new Object[0]));
		} else {
			// Unlike the other validators here, the passing branch sets success explicitly.
			validatorData.setSucced(true);
		}
		
	}

}
