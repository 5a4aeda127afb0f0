/*
 * Fails the bill with a prompt when the recommended scheme reference reads as id 0, which the
 * check treats as unset.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * <p>定标规则中校验，推荐方案不能为空</p>
 * <p>
 *     <p>校验过程：</p>
 *     <p>#. 判断推荐方案id是否为空，为空则提示，储存信息并返回，否则跳过</p>
 * </p>
 */
public class SrcWinRuleSchemeValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData context) {
		DynamicObject billObj = context.getBillObj();
		if (billObj.getLong("scheme.id") == 0) {
			context.setSucced(false);
			context.setMessage(ResManager.loadKDString("推荐方案不允许为空，请设置。", "SrcWinRuleSchemeValidator_0",
					"scm-src-opplugin", new Object[0]));
			return;
		}
	}
}
