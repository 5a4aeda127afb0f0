/*
 * When the bill's project has open control enabled, deletes the encrypt details, the supplier
 * encrypt details and the bid-opening details for the context. A bill with no projectf7 makes the
 * enabled check throw.
 */
package kd.scm.src.opplugin.audithandle;

import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.opencontrol.PdsOpenControlUtils;

public class SrcOpenControlDetailDeleter implements IExtPluginHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		if(!context.getBillObj().getDynamicObject("projectf7").getBoolean("isopencontrol"))
		{
			return;
		}
		
		PdsOpenControlUtils.deleteEncryptDetail(context);
		PdsOpenControlUtils.deleteSupEncryptDetail(context);
		
		PdsOpenControlUtils.deleteBidOpenDetail(context, null);
	}

}
