/*
 * Runs the sendevaluatemsg operation on the context's bill as it is, with no checks and no reload
 * of its own.
 */
package kd.scm.src.opplugin.audithandle;

import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

public class SrcExpertEvaluateSendMessage implements IExtPluginHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		PdsCommonUtils.doOperation(context.getBillObj(), "sendevaluatemsg");
	}

}
