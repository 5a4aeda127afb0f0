/*
 * After an archiving bill is audited, passes each bill's primary key to
 * SrcBidOpenFacade.setProjectOpenStatus once the operation transaction has finished; the extra
 * fields are loaded so the bills carry their scheme, status and date.
 */
package kd.scm.src.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;

public class SrcPlaceonfileAuditOp extends AbstractOperationServicePlugIn {
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs args) {
		super.onPreparePropertys(args);
		List<String> fields = args.getFieldKeys();
		fields.add("filescheme");
		fields.add("bizstatus");
		fields.add("billdate");
		fields.add("bizstatus");
	}


	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs args) {
		DynamicObject[] billObjs = args.getDataEntities();
		for (DynamicObject billObj : billObjs) {
			// One facade call is made per audited bill, with no filtering.
			SrcBidOpenFacade.setProjectOpenStatus(SrmCommonUtil.getPkValue(billObj));
		}
	}
}
