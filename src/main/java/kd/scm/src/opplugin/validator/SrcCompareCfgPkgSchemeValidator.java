/*
 * When the bill sets recommended schemes per package (ispkgscheme), fails it if its entryentity
 * collection is null or empty. Bills without that flag, or with at least one entry row, pass. Only
 * the presence of rows is checked, not what each row holds.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * @menu 比价单据中，当按标段设置推荐方案时，标段与推荐方案不能为空
 */
public class SrcCompareCfgPkgSchemeValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData context) {
		DynamicObject billObj = context.getBillObj();
		if(!billObj.getBoolean("ispkgscheme")) {
			return;
		}
		
		DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
		if(null == rows || rows.size() == 0) {
			context.setSucced(false);
			context.setMessage(
					ResManager.loadKDString("按标段设置推荐方案，但标段推荐方案为空。", "SrcCompareCfgPkgSchemeValidator_0", "scm-src-opplugin"));
			return;
		}

	}

}
