/*
 * On save, loads the compentry collection with the setting template bill and registers
 * SrcSettingTplValidator, so the bill is checked by that validator before the save goes ahead.
 */
package kd.scm.src.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.src.opplugin.validator.SrcSettingTplValidator;

public class SrcSettingTplSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fields = e.getFieldKeys();
		fields.add("compentry");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new SrcSettingTplValidator());
	}

}
