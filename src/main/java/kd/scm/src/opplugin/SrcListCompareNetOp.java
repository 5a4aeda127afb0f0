/*
 * Adds SrcListComNetSubValidator, so the operation's entities are checked by it before the
 * operation runs.
 */
package kd.scm.src.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.scm.src.opplugin.validator.SrcListComNetSubValidator;

/**
 * <h3>供应商报价清单比价网-服务</h3>
 *
 */
public class SrcListCompareNetOp extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new SrcListComNetSubValidator());
	}
}
