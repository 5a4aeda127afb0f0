/*
 * Validates and finishes the unaudit of a sourcing project's fee management. Before the
 * transaction, each valid project for which FeeManageUtils.isNeedHandlePaypment is true is
 * rejected if it has ended, or if any src_payment row for it has an entry status in a five-value
 * blocking set. After the transaction, payment entries are deleted project by project, each in its
 * own new transaction.
 */
package kd.scm.src.opplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.PayStatusEnums;
import kd.scm.pds.common.feemanage.FeeManageUtils;
import kd.scm.src.common.util.SrcBidCompTplUtil;

/**
 * 收费管理(反审核)
 */
public class SrcPayManageUnAuditOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		// Loads the primary key that the before-transaction check reads to filter src_payment rows
		// by project.
		fieldKeys.add("id");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
		Set<String> payStatusSet=new HashSet<String>(4);
		payStatusSet.add(PayStatusEnums.NOCONFIRM.getValue());
		payStatusSet.add(PayStatusEnums.CONFIRMED.getValue());
		payStatusSet.add(PayStatusEnums.RETURNED.getValue());
		payStatusSet.add(PayStatusEnums.TRANSFERED.getValue());
		payStatusSet.add(PayStatusEnums.CARRYOVER.getValue());
		List<ExtendedDataEntity> validExtDataEntities=args.getValidExtDataEntities();
		for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
			DynamicObject projectObj=extendedDataEntity.getDataEntity();
			if (!FeeManageUtils.isNeedHandlePaypment(projectObj)) {
				continue;
			}
			if (SrcBidCompTplUtil.isProjectEnded(projectObj)) {
				// Cancelling does not stop the loop, so every remaining project is still checked
				// and a later failure replaces this message.
				args.setCancel(true);
				args.setCancelMessage(ResManager.loadKDString("该寻源项目已完成，不允许进行反审核。", "SrcPayManageUnAuditOp_2", "scm-src-opplugin", new Object[0]));
				continue;
			}
			long projectId=projectObj.getLong("id");
			QFilter qfilters=new QFilter("project","=",projectId)
					.and(new QFilter("entrystatus", "in", payStatusSet));
			// One matching payment row is enough to block the unaudit, whichever of the five
			// statuses it has.
			if (QueryServiceHelper.exists("src_payment", qfilters.toArray())) {
				args.setCancel(true);
				args.setCancelMessage(ResManager.loadKDString("收费明细：已提交/已确认/已退还/已结余，不允许反审核。", "SrcPayManageUnAuditOp_1", "scm-src-opplugin", new Object[0]));
			}
		}
		
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs args) {
		DynamicObject[] projectObjs=args.getDataEntities();
		for (DynamicObject projectObj : projectObjs) {
			if (FeeManageUtils.isNeedHandlePaypment(projectObj)) {
				// A separate transaction per project means an exception rolls back only that
				// project's deletion. The exception is caught here, so the remaining projects are
				// still processed.
				TXHandle tx = TX.requiresNew();
				try {
					FeeManageUtils.deletePaymentEntry(SrmCommonUtil.getPkValue(projectObj));
				} catch (Exception e) {
					tx.markRollback();
				} finally{
					tx.close();
				}
			}
		}
		
	}

}
