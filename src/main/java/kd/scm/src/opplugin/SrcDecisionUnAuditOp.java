/*
 * Undoes the decision-bill audit. For each bill both invitation flags are cleared, the project's
 * bid-open status is recomputed, and the contract entries built at audit are deleted. All bills
 * are then saved together.
 */
package kd.scm.src.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.contract.SrcContractUtils;

/**
 * SrcDecisionUnAuditOp
 * 描述:定标单 插件-反审核
 */
public class SrcDecisionUnAuditOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("feeway");
		e.getFieldKeys().add("isneedinvite");
		e.getFieldKeys().add("isneedinvite2");
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		DynamicObject[] billObjs = e.getDataEntities();
		for (DynamicObject billObj : billObjs) {
			//反审将两个是否清空
			billObj.set("isneedinvite", null);
			// Setting the flags to null, not to a value, leaves both empty again after un-audit.
			billObj.set("isneedinvite2", null);
			//置开标状态
			SrcBidOpenFacade.setProjectOpenStatus(SrmCommonUtil.getPkValue(billObj));
			// The same context shape as at audit, the bill plus the operation key, is given to the
			// delete helper.
			ExtPluginContext context = new ExtPluginContext();
			context.setBillObj(billObj);
			context.setOperationKey(e.getOperationKey());
			//删除生成的合同分录
			SrcContractUtils.deleteContractEntry(context);
		}
		// A single save after the loop stores the cleared flags, and any other changes the helpers
		// made, on every bill.
		PdsCommonUtils.saveDynamicObjects(billObjs);
	}
}
