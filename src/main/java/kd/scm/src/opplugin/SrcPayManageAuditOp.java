/*
 * Guards and completes the audit of projects that need payment handling. Before the transaction, a
 * project that needs payment but has already ended cancels the operation. After the transaction,
 * payment entries are created for each project that needs payment, each in its own new
 * transaction.
 */
package kd.scm.src.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.feemanage.FeeManageUtils;
import kd.scm.src.common.util.SrcBidCompTplUtil;

/**
 * 记缴费管理 审核 操作
 *
 */
public class SrcPayManageAuditOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Only the id is added; FeeManageUtils and SrcBidCompTplUtil receive the project object as
        // loaded.
        fieldKeys.add("id");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs evt) {
        super.beforeExecuteOperationTransaction(evt);

        List<ExtendedDataEntity> validExtDataEntities = evt.getValidExtDataEntities();
        for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
            final DynamicObject projectObj = extendedDataEntity.getDataEntity();

            // 是否需要缴费
            if (!FeeManageUtils.isNeedHandlePaypment(projectObj)) {
                // Projects that need no payment are never checked for completion, so an ended
                // project of that kind does not block the audit.
                continue;
            }

            // 判断项目是否已完成
            boolean isProjectFinished = SrcBidCompTplUtil.isProjectEnded(projectObj);
            // The loop goes on after a cancel, so every ended project that needs payment sets the
            // same message again.
            if (isProjectFinished) {
                evt.setCancel(true);
                evt.setCancelMessage(ResManager.loadKDString("该寻源项目已完成，不允许进行审核。", "SrcPayManageAuditOp_0",
                    "scm-src-opplugin"));
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        DynamicObject[] projectObjs = args.getDataEntities();
        for (DynamicObject projectObj : projectObjs) {
            // This check is repeated here, so payment entries are only built for projects that
            // need payment.
            if (!FeeManageUtils.isNeedHandlePaypment(projectObj)) {
                continue;
            }
            // TX.requiresNew opens a separate transaction for each project. A failure while
            // creating one project's payment entries rolls back only that project's work.
            TXHandle tx = TX.requiresNew();
            try {
                FeeManageUtils.createPaymentEntry(SrmCommonUtil.getPkValue(projectObj));
            }
            catch (Exception e) {
                // The exception is not rethrown: the transaction is marked for rollback, and the
                // loop moves on to the next project.
                tx.markRollback();
            }
            finally {
                // Closing in finally ends each new transaction whether the entries were created or
                // rolled back.
                tx.close();
            }
        }
    }

}
