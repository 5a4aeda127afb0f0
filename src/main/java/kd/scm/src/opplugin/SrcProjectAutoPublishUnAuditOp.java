/*
 * Reverses the auto-publish step after unaudit. For bills marked for auto-publish it deletes the
 * generated quote bills, Q&A clarification records and addendum notices. It then hands the
 * purchase-list rows of every unaudited project, auto-publish or not, to the cost-detail handler.
 */
package kd.scm.src.opplugin;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.PdsCostDetailUtils;
import kd.scm.pds.common.util.PdsNoticeSupUtil;
import kd.scm.src.common.util.SrcBidCompTplUtil;
import kd.scm.src.common.util.SrcQuoteUtil;
import kd.scm.src.common.util.SrcTenderUtil;

/**
 * 项目发布-反审核
 * 单据审核反审核后自动删除自动生成的报价单和答疑澄清记录单
 * 
 *
 */
public class SrcProjectAutoPublishUnAuditOp extends AbstractOperationServicePlugIn {
	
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
	 * @param evt 操作事件
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs evt) {
		super.afterExecuteOperationTransaction(evt);
		DynamicObject[] objs = evt.getDataEntities();
		DynamicObject[] autoPublishObj = SrcBidCompTplUtil.getAutoPublishObjs(objs);
		
		//删除自动生成的报价清单
		SrcQuoteUtil.deleteQuoteBill(autoPublishObj);

		//删除自动生成的答疑澄清记录单
		SrcTenderUtil.deleteTenderBill(autoPublishObj);
		//删除补遗通知单
		PdsNoticeSupUtil.deleteNoticeSup(autoPublishObj);

		// Cost details are handled for all unaudited bills, not just the auto-publish subset used
		// above.
		handleCostDetail(objs);
	}

	/**
	 * 处理费用明细
	 * @param objs
	 */
	private void handleCostDetail(DynamicObject[] objs) {
		// Collecting into a set drops duplicate ids; the src_purlistf7 rows whose project is among
		// them are then passed with false to the cost-detail helper for src_costdetail.
		Set<Long> idSet =
				Arrays.asList(objs).stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
		QFilter qfilter = new QFilter("project","in",idSet);
		DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7","id",qfilter.toArray());
		PdsCostDetailUtils.handleCostDetail("src_costdetail",rows,false);
	}
}
