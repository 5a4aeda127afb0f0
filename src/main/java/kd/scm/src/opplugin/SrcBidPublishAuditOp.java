/*
 * After the confirm transaction commits, creates quote and tender bills from the bills, grouped by
 * what each one needs. Quote-only bills get quotes. Tender-only bills get tenders with the flag
 * true. Bills needing both get quotes first, then tenders with the flag false.
 */
package kd.scm.src.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.src.common.util.SrcBidCompTplUtil;
import kd.scm.src.common.util.SrcQuoteUtil;
import kd.scm.src.common.util.SrcTenderUtil;

/**
 * <p>标段确认提交操作功能</p>
 *
 */
public class SrcBidPublishAuditOp extends AbstractOperationServicePlugIn {

	/**
	 * Adds no field keys and does not call the base method.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		DynamicObject[] objs = e.getDataEntities();
		// 先生成报价单，再生成投标单，两者都需要的单据一并生成
		DynamicObject[] onlyCreateQuoObjs = SrcBidCompTplUtil.getOnlyCreateQuoObjs(objs);
		SrcQuoteUtil.createQuoteBill(onlyCreateQuoObjs, null);
		DynamicObject[] onlyCreateTenderObjs = SrcBidCompTplUtil.getOnlyCreateTenderObjs(objs);
		SrcTenderUtil.createTenderBill(onlyCreateTenderObjs, true, null);
		DynamicObject[] allCreateObjs = SrcBidCompTplUtil.getAllCreateObjs(objs);
		// The combined group is processed only when it is non-empty, while the two single-kind
		// calls above run even on empty arrays.
		if (allCreateObjs.length > 0) {
			SrcQuoteUtil.createQuoteBill(allCreateObjs, null);
			SrcTenderUtil.createTenderBill(allCreateObjs, false, null);
		}
	}
}
