/*
 * Once the audit has succeeded, the audited bills are filtered to those marked for auto-publish.
 * They are split into quote-only, tender-only and both groups, and the matching quote list and Q&A
 * clarification bills are created for each group.
 */
package kd.scm.src.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.src.common.util.SrcBidCompTplUtil;
import kd.scm.src.common.util.SrcQuoteUtil;
import kd.scm.src.common.util.SrcTenderUtil;

/**
 * 项目发布自动生成报价清单和答疑澄清
 * 单据审核通过后自动生成报价清单和答疑澄清
 * 
 *
 */
public class SrcProjectAutoPublishAuditOp extends AbstractOperationServicePlugIn {
	
	/**
	 * 事务开始前的处理事件。
	 * @param e 操作事件
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
	}

	/**
	 * 运行成功后执行的操作。在事务之后
	 * 错误的情况下是不会进入的。
	 * @param e 操作事件
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		DynamicObject[] objs = e.getDataEntities();
		DynamicObject[] autoPublishObj = SrcBidCompTplUtil.getAutoPublishObjs(objs);
		
		//自动生成报价清单
		DynamicObject[] onlyCreateQuoObjs = SrcBidCompTplUtil.getOnlyCreateQuoObjs(autoPublishObj);
		SrcQuoteUtil.createQuoteBill(onlyCreateQuoObjs, null);
		
		//自动生成答疑澄清记录单
		DynamicObject[] onlyCreateTenderObjs = SrcBidCompTplUtil.getOnlyCreateTenderObjs(autoPublishObj);
		// The tender-only group passes true as the second argument, while the combined group below
		// passes false.
		SrcTenderUtil.createTenderBill(onlyCreateTenderObjs, true, null);
		
		//自动生成答疑澄清记录单和报价单
		DynamicObject[] allCreateObjs = SrcBidCompTplUtil.getAllCreateObjs(autoPublishObj);
		// Only the combined group is guarded against being empty; the two single calls above
		// receive whatever the filters return.
		if (allCreateObjs.length > 0) {
			SrcQuoteUtil.createQuoteBill(allCreateObjs, null);
			SrcTenderUtil.createTenderBill(allCreateObjs, false, null);
		}
	}
}
