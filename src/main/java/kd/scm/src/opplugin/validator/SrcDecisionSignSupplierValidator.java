/*
 * For each decision entry, checks that the count of filled signing suppliers equals the entry's
 * contracttype value, which is used as the required number. Bills other than src_decision are
 * skipped, and failures from every row are gathered one per line into a single message.
 */
package kd.scm.src.opplugin.validator;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.enums.SrcDecisionEnum;

/**
 * 校验数量和签约供应商
 *
 */
public class SrcDecisionSignSupplierValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData context) {
		this.verifySupplierQty(context);
	}

	protected void verifySupplierQty(SrcValidatorData context) {
		String pentitykey = context.getBillObj().getString("pentitykey");
		if(!Objects.equals(pentitykey,"src_decision")) {
			return ;  
		} 
		DynamicObjectCollection entryRows = context.getBillObj().getDynamicObjectCollection("entryentity");
		StringBuilder message = new StringBuilder();
		// Displayed row numbers start at 1 and advance for every entry, whether it passes or not.
		int i = 1;
		for(DynamicObject entryRow : entryRows) {
			DynamicObjectCollection subRows = entryRow.getDynamicObjectCollection("subentryentity");
			// Sub-rows with no signsupplier set are not counted.
			int supplierCount = (int)subRows.stream().filter(e -> null != e.getDynamicObject("signsupplier")).count();
			int contractType = entryRow.getInt("contracttype");
			// For example, contract type 2 with one filled supplier fails; the message shows the
			// row number, the type's description from SrcDecisionEnum, and 2.
			if(contractType != supplierCount) {
				message.append(String.format(ResManager.loadKDString("第%1$s行,签约属性为%2$s, 签约供应商数量只能有%3$s个。",
						"SrcDecisionSignSupplierValidator_0", "scm-src-opplugin", new Object[0]), i,
						SrcDecisionEnum.getContentByCode(String.valueOf(contractType)), contractType)).append('\n');
			}
			i++;
		}
		if(message.length() > 0) {
			context.setSucced(false);
			context.setMessage(message.toString());
		}
	}

}
