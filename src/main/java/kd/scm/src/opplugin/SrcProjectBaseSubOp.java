/*
 * Operation plugin that registers no validators of its own, only calling the base handler.
 */
package kd.scm.src.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class SrcProjectBaseSubOp extends AbstractOperationServicePlugIn  {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
	}
}
