/*
 * Compares the project's budget amount with its decision amounts. Both are computed by
 * PdsConformUtils from a control map stored in pds_validatorconfig under this class's name.
 * budgetVerify returns the failure text, and any non-empty text fails the validation.
 */
package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;
import java.util.Map;

import kd.scm.pds.common.conform.PdsConformUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

public class SrcBudgetControlValidator implements ISrcValidator {
	private static final long serialVersionUID = 1L;
	
	@Override
	public void validate(SrcValidatorData context){
		
		long projectId = PdsCommonUtils.object2Long(context.getBillObj().getPkValue());
		// The configuration is keyed by this class's fully qualified name, so moving or renaming
		// the class changes which settings apply.
		Map<String, String> budgetControlMap = PdsConformUtils.getBudgetControlMap("pds_validatorconfig", SrcBudgetControlValidator.class.getName());
		BigDecimal buggetAmount = PdsConformUtils.getBudgetAmount(projectId, budgetControlMap);
		
		Map<String, BigDecimal> decisionAmtMap = PdsConformUtils.getDecisionAmount(projectId, budgetControlMap);
		StringBuilder message = PdsConformUtils.budgetVerify(budgetControlMap, decisionAmtMap, buggetAmount);
		if (message.length() > 0) {
	        getUnSuccedResult(context, message.toString());
	    } 
		
	}

}
