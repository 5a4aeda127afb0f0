/*
 * Creates payment entries for the project through FeeManageUtils, only after a successful
 * auto-published enrollment; any failure is logged and not rethrown.
 */
package kd.scm.src.opplugin.enroll;

import kd.scm.pds.common.enroll.IPdsEnrollHandler;
import kd.scm.pds.common.enroll.PdsEnrollContext;
import kd.scm.pds.common.feemanage.FeeManageUtils;

public class SrcPaymentBillHandler implements IPdsEnrollHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(PdsEnrollContext context) {

		if (!context.isAutoPublish() || !context.isSucced()) {
			return;
		}

		try {
			FeeManageUtils.createPaymentEntry(context.getProjectId());
		} catch (Exception e) {
			logErrorMessage(context, e, null);
		}

	}

}
