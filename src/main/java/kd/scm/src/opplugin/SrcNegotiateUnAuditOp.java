/*
 * Before the un-audit transaction, each valid negotiation bill is passed to
 * SrcNegOpenFacade.negUnAuditHandle. The parent project's open status is recomputed afterward.
 * onPreparePropertys loads project, turns, negotiation type, open type, both statuses and
 * isquotebidopen with each bill.
 */
package kd.scm.src.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.negopen.SrcNegOpenFacade;

/**
 * <h3>磋商结果确认-反审核</h3>
 *
 */
public class SrcNegotiateUnAuditOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("project");
        e.getFieldKeys().add("turns");
        e.getFieldKeys().add("negotiatetype");
        e.getFieldKeys().add("opentype");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("bizstatus");
        e.getFieldKeys().add("isquotebidopen");
	}
    
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs evt) {
		super.beforeExecuteOperationTransaction(evt);
		List<ExtendedDataEntity> dataEntitys = evt.getValidExtDataEntities();
        for (ExtendedDataEntity extDataEntity : dataEntitys) {
            DynamicObject negBillObj = extDataEntity.getDataEntity();
            // The project key is taken before the un-audit handling and reused for the status
            // refresh.
            long projectId = SrmCommonUtil.getPkValue(negBillObj.getDynamicObject("project"));
            // 磋商反审核处理
            SrcNegOpenFacade.negUnAuditHandle(negBillObj);
            // This is called after negUnAuditHandle for the same bill, once per bill. Several
            // bills of one project refresh its status once each.
            SrcBidOpenFacade.setProjectOpenStatus(projectId);
        }
	}
}
