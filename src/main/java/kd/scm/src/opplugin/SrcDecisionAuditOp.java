/*
 * After a decision bill is audited, each bill has both invitation flags set to "1" and contract
 * entries generated from its suppliers. For two fee-way codes the remaining fees are refunded and
 * the payment result is updated. The project's bid-open status is then reset and its default-value
 * log deleted. All bills are saved together at the end so the flag changes are stored.
 */
package kd.scm.src.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.feemanage.FeeManageUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.contract.SrcContractUtils;
import kd.scm.src.common.util.SrcDecisionUtil;

/**
 * SrcDecisionAuditOp
 * 描述:定标单 插件-审核
 */
public class SrcDecisionAuditOp extends AbstractOperationServicePlugIn {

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
			// The bill's primary key doubles as the project id for the fee, bid-open and log
			// helpers.
			long projectId = SrmCommonUtil.getPkValue(billObj);
			
			//审核通过，自动变为 '是'
			billObj.set("isneedinvite", "1");
			billObj.set("isneedinvite2", "1");
			
			// The context carries the bill and the operation key to the contract helper.
			ExtPluginContext context = new ExtPluginContext();
			context.setBillObj(billObj);
			context.setOperationKey(e.getOperationKey());
			//根据供应商自动生成合同
			SrcContractUtils.createContractEntry(context);
			// The fee way's number is read through the referenced record. Only the two codes below
			// trigger the refund and the payment-result update.
			String feeway = billObj.getString("feeway.number");
			//指定收费方式下退还剩余费用
			if ("C020702".equals(feeway) || "C020703".equals(feeway)) {
				FeeManageUtils.giveBackSurplus(projectId);
				//更新收费结果
				FeeManageUtils.updatePaymentResult(projectId);
			}
			//置开标状态
			SrcBidOpenFacade.setProjectOpenStatus(projectId);
			//删除默认值日志
			SrcDecisionUtil.deleteDefaultvauleLog(projectId);
		}
		// A single save after the loop stores the flag changes, and any other changes the helpers
		// made, on every bill.
		PdsCommonUtils.saveDynamicObjects(billObjs);
	}

}
