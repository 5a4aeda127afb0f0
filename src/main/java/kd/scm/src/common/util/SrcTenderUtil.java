package kd.scm.src.common.util;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Helpers of the suppliers' tender bills (tnd_tenderbill: project, supplier, billstatus); a tender
 * counts as given once its bill is audited.
 */
public class SrcTenderUtil {

    /** Whether a supplier has tendered on the project of this bill (a project flow bill shares the project's id). */
    public static boolean isSupplierTendered(DynamicObject billObj) {
        // The audited-bill rule sits in SrcQuoteUtil; only the tender bill's entity is given here.
        return SrcQuoteUtil.hasAuditedBill("tnd_tenderbill", billObj);
    }

    // ---- The bills made for the invited suppliers when a project is published ----

    /**
     * Creates a tender bill for the invited suppliers (see SrcQuoteUtil.createSupplierBills): with
     * isOnlyTender (no quote bill beside it) it holds the project's items to price too.
     */
    public static void createTenderBill(DynamicObject[] projectObjs, boolean isOnlyTender, Set<Long> supplierIds) {
        // SrcQuoteUtil takes isOnlyTender as the last argument, after the suppliers.
        SrcQuoteUtil.createSupplierBills("tnd_tenderbill", projectObjs, supplierIds, isOnlyTender);
    }

    /** Deletes the tender bills of the projects (or of the bills sharing their ids). */
    public static void deleteTenderBill(DynamicObject[] projectObjs) {
        // The delete is shared with the quote bills; only the entity differs.
        SrcQuoteUtil.deleteSupplierBills("tnd_tenderbill", projectObjs);
    }
}
