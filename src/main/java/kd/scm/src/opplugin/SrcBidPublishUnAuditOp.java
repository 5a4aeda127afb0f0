/*
 * Undoes a bid confirmation after the unaudit transaction commits. It resets the bid-opening
 * supplier rows of each bill, then deletes the quote bills, tender bills and supplier notice bills
 * tied to those bills.
 */
package kd.scm.src.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsNoticeSupUtil;
import kd.scm.src.common.util.SrcQuoteUtil;
import kd.scm.src.common.util.SrcTenderUtil;

/**
 * <p>标段确认撤销操作功能</p>
 *
 */
public class SrcBidPublishUnAuditOp extends AbstractOperationServicePlugIn {
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();
        updateTenderStatus(objs);
        SrcQuoteUtil.deleteQuoteBill(objs);
        SrcTenderUtil.deleteTenderBill(objs);
        //供应商确认单
        PdsNoticeSupUtil.deleteNoticeSup(objs);
    }

    /**
     * <p>重置开标供应商的投标、报价、议价状态</p>
     * 
     */
    private void updateTenderStatus(DynamicObject[] objs) {
        List<Long> idList = new ArrayList<>(10);
        for (DynamicObject obj : objs) {
            idList.add(obj.getLong("id"));
        }
        // Selects the src_bidopensupplier rows whose billid is one of the operated bill ids,
        // loading only the four fields that get reset.
        QFilter tenderQFilter = new QFilter("billid", "in", idList);
        DynamicObject[] tenderRows = BusinessDataServiceHelper.load("src_bidopensupplier",
                "isquote,istender,isnegotiate,supplierip", new QFilter[] {tenderQFilter});
        // When there are no matching rows, nothing is saved.
        if (tenderRows == null || tenderRows.length == 0) {
            return;
        }
        for (DynamicObject tenderRow : tenderRows) {
            // The tender, quote and negotiation flags go back to "0", and the recorded supplier IP
            // is cleared.
            tenderRow.set("istender", "0");
            tenderRow.set("isquote", "0");
            tenderRow.set("isnegotiate", "0");
            tenderRow.set("supplierip", null);
        }
        PdsCommonUtils.saveDynamicObjects(tenderRows);
    }
}
