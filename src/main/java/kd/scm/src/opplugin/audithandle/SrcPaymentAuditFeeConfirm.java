/*
 * Runs SrcBizUrgeFeeConfirm for a payment bill. The bill is first set as the context's project
 * object, so that handler reads the payment bill where it reads the project.
 */
package kd.scm.src.opplugin.audithandle;

import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.src.common.bizurge.SrcBizUrgeFeeConfirm;

public class SrcPaymentAuditFeeConfirm implements IExtPluginHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		SrcBizUrgeFeeConfirm handler = new SrcBizUrgeFeeConfirm();
		context.setProjectObj(context.getBillObj());
		handler.process(context);
	}

}
