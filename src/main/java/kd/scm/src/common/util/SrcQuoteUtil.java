package kd.scm.src.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.SrmCommonUtil;

/**
 * Helpers of the suppliers' quote bills (tnd_quotebill: project, supplier, turns, billstatus); a
 * quote counts as given once its bill is audited.
 */
public class SrcQuoteUtil {

    /** Whether a supplier has quoted on the project of this bill (a project flow bill shares the project's id). */
    public static boolean isSupplierQuoted(DynamicObject billObj) {
        return hasAuditedBill("tnd_quotebill", billObj);
    }

    /** Whether the entity has an audited bill of a supplier on the project of this bill. */
    static boolean hasAuditedBill(String entityName, DynamicObject billObj) {
        // The filter uses the bill's own id as the project, so it holds for the project or any
        // flow bill that shares its id. An audited bill of any supplier counts.
        QFilter filter = new QFilter("project", "=", SrmCommonUtil.getPkValue(billObj)).and("billstatus", "=",
                BillStatusEnum.AUDIT.getVal());
        return QueryServiceHelper.exists(entityName, filter.toArray());
    }

    // ---- The bills made for the invited suppliers when a project is published ----

    /** Creates a quote bill (turns 1, with the project's items to price) for the invited suppliers; see createSupplierBills. */
    public static void createQuoteBill(DynamicObject[] projectObjs, Set<Long> supplierIds) {
        createSupplierBills("tnd_quotebill", projectObjs, supplierIds, true);
    }

    /** Deletes the quote bills of the projects (or of the bills sharing their ids). */
    public static void deleteQuoteBill(DynamicObject[] projectObjs) {
        deleteSupplierBills("tnd_quotebill", projectObjs);
    }

    /**
     * Creates and saves (billstatus A, turns 1) a bill of the entity for each supplier invited to
     * each project (src_supplierinvite rows: billid the project, isinvite set), only those of
     * supplierIds unless it is null, that has none there yet; with withItems its entryentity holds
     * the project's purchase list items (src_purlistf7 rows of the project with no supplier:
     * purlist, package, qty) for the supplier to price.
     */
    public static void createSupplierBills(String entityName, DynamicObject[] projectObjs, Set<Long> supplierIds,
            boolean withItems) {
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject projectObj : projectObjs) {
            long projectId = SrmCommonUtil.getPkValue(projectObj);
            // A null supplierIds keeps every invited supplier, and an empty one keeps none; the
            // LinkedHashSet keeps the query's order and drops repeats.
            Set<Long> suppliers = QueryServiceHelper.query("src_supplierinvite", "supplier.id",
                    new QFilter("billid", "=", projectId).and("isinvite", "=", true).toArray()).stream()
                    .map(row -> row.getLong("supplier.id")).filter(id -> supplierIds == null || supplierIds.contains(id))
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            // Suppliers that already have a bill of this entity on the project are removed, so
            // reruns make no duplicates.
            QueryServiceHelper.query(entityName, "supplier.id", new QFilter("project", "=", projectId).toArray())
                    .forEach(row -> suppliers.remove(row.getLong("supplier.id")));
            // The items are queried once per project and copied into each supplier's bill; without
            // items the list is empty.
            List<DynamicObject> items = !withItems ? List.of() : QueryServiceHelper.query("src_purlistf7",
                    "purlist.id,package.id,qty", new QFilter("project", "=", projectId).and("supplier", "=", 0L).toArray());
            for (Long supplierId : suppliers) {
                DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entityName);
                bill.set("project", projectId);
                bill.set("supplier", supplierId);
                // Every new bill starts at turn 1.
                bill.set("turns", 1);
                bill.set("billstatus", BillStatusEnum.SAVE.getVal());
                DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
                for (DynamicObject item : items) {
                    DynamicObject row = rows.addNew();
                    row.set("purlist", item.get("purlist.id"));
                    row.set("package", item.get("package.id"));
                    row.set("qty", item.getBigDecimal("qty"));
                }
                bills.add(bill);
            }
        }
        // All bills are saved in one call; with nothing to make, the array is empty.
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
    }

    /** Deletes the entity's bills of the projects (or of the bills sharing their ids). */
    public static void deleteSupplierBills(String entityName, DynamicObject[] projectObjs) {
        Set<Long> ids = Arrays.stream(projectObjs).map(SrmCommonUtil::getPkValue).collect(Collectors.toSet());
        // With no projects, no delete is issued.
        if (!ids.isEmpty()) {
            DeleteServiceHelper.delete(entityName, new QFilter("project", "in", ids).toArray());
        }
    }
}
