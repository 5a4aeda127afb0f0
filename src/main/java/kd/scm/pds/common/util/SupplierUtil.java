package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enroll.PdsEnrollContext;
import kd.scm.pds.common.suplinkman.PdsLinkManFacade;

/**
 * Helpers of the suppliers (bd_supplier) of sourcing projects.
 */
public class SupplierUtil {

    /**
     * The suppliers of the map (by id) that have no account: no enabled user
     * (bos_bizpartneruser: bizpartner, user, enable) of their business partner (bizpartner).
     * They come back by id, in the map's order.
     */
    public static Map<Long, DynamicObject> getNoAccountSupplier(Map<Long, DynamicObject> supplierIdMap) {
        // Maps each supplier id found in bd_supplier to its business partner id.
        Map<Long, Long> bizpartnerIds = new LinkedHashMap<>();
        QueryServiceHelper.query("bd_supplier", "id,bizpartner",
                new QFilter("id", "in", supplierIdMap.keySet()).toArray())
                .forEach(row -> bizpartnerIds.put(row.getLong("id"), row.getLong("bizpartner")));
        // Only enabled users count, so a partner with only disabled users has no account.
        Set<Long> withAccount = QueryServiceHelper.query("bos_bizpartneruser", "bizpartner",
                new QFilter("bizpartner", "in", bizpartnerIds.values()).and("enable", "=", "1").toArray())
                .stream().map(row -> row.getLong("bizpartner")).collect(Collectors.toSet());
        // LinkedHashMap keeps the order in which supplierIdMap is iterated.
        Map<Long, DynamicObject> noAccount = new LinkedHashMap<>();
        supplierIdMap.forEach((supplierId, supplier) -> {
            // A supplier that bd_supplier does not hold is looked up as partner 0.
            if (!withAccount.contains(bizpartnerIds.getOrDefault(supplierId, 0L))) {
                noAccount.put(supplierId, supplier);
            }
        });
        return noAccount;
    }

    /**
     * The filter of a project's valid tender suppliers (src_bidopensupplier rows, billid): those
     * not failed in the qualification review (isaptitude "2"), of the package when packageId is
     * not 0.
     */
    public static QFilter getValidTenderSupplierFilter(long projectId, long packageId) {
        // "2" marks a failed qualification review. Any other value keeps the row valid.
        QFilter filter = new QFilter("billid", "=", projectId).and("isaptitude", "!=", "2");
        // 0 means the whole project, with no package condition.
        if (packageId != 0L) {
            filter.and("package", "=", packageId);
        }
        return filter;
    }

    /**
     * Whether the row's supplier is a supplier of the master data: its supplier type (suppliertype)
     * is bd_supplier and it names one (supplier_id).
     */
    public static boolean isBdSupplier(DynamicObject row) {
        // Both checks are needed because a row of bd_supplier type may still name no supplier (0).
        return "bd_supplier".equals(row.getString("suppliertype")) && row.getLong("supplier_id") != 0L;
    }

    /** Whether the supplier (bd_supplier) is a potential supplier (ispotential), not yet a formal one. */
    public static boolean isQZGYS(long supplierId) {
        // An unknown id or a formal supplier gives false.
        return QueryServiceHelper.exists("bd_supplier",
                new QFilter("id", "=", supplierId).and("ispotential", "=", Boolean.TRUE).toArray());
    }

    /**
     * On an invited tender (tendertype other than "2", the open tender where suppliers enrol by
     * themselves), gives each confirmed invited supplier of the bill's project (src_supplierinvite,
     * billid, isconfirm) its enrolment row (src_enrollsupplier: billid, package, supplier, with the
     * contact), unless the supplier has one on that package; saves the new rows.
     */
    public static void createEnrollSupEntry(DynamicObject billObj) {
        // In an open tender ("2"), suppliers enrol themselves, so no rows are made.
        if ("2".equals(billObj.getString("tendertype"))) {
            return;
        }
        long billId = SrmCommonUtil.getPkValue(billObj);
        QFilter billFilter = new QFilter("billid", "=", billId);
        // Existing enrolments are keyed "package_supplier", e.g. package 10 and supplier 20 give
        // "10_20". Package 0 is the whole project.
        Set<String> enrolled = QueryServiceHelper.query("src_enrollsupplier", "package.id,supplier.id",
                billFilter.toArray()).stream().map(row -> row.getLong("package.id") + "_" + row.getLong("supplier.id"))
                .collect(Collectors.toSet());
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject invite : BusinessDataServiceHelper.load("src_supplierinvite", "package,supplier,linkman,phone",
                new QFilter("billid", "=", billId).and("isconfirm", "=", "1").toArray())) {
            // add both tests the key and records it. A supplier invited twice on one package gets
            // a single row.
            if (enrolled.add(invite.getLong("package.id") + "_" + invite.getLong("supplier.id"))) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("src_enrollsupplier");
                row.set("billid", billId);
                row.set("package", invite.getLong("package.id"));
                // Every new row is typed as a master data supplier.
                row.set("suppliertype", "bd_supplier");
                row.set("supplier", invite.getLong("supplier.id"));
                row.set("linkman", invite.get("linkman"));
                row.set("phone", invite.get("phone"));
                rows.add(row);
            }
        }
        // rows is empty when every confirmed invitation already has an enrolment.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /** Gives the supplier row the contact (linkman) and phone of the supplier (bd_supplier), see PdsLinkManFacade. */
    public static void setBdSupplierInfo(long supplierId, DynamicObject row) {
        // An id with no supplier leaves the row's contact and phone unchanged.
        DynamicObject supplier = BusinessDataServiceHelper.loadSingle(supplierId, "bd_supplier");
        if (supplier != null) {
            Map<String, String> linkMan = PdsLinkManFacade.getSupplierLinkMan(supplier);
            row.set("linkman", linkMan.get("linkman"));
            row.set("phone", linkMan.get("phone"));
        }
    }

    /**
     * A new (unsaved) supplier row of the entity (src_enrollsupplier, src_supplierinvite) for the
     * enrolment's supplier on its project: the package (0 for the whole project) and the row number.
     */
    public static DynamicObject createSupplierObj(String entityName, PdsEnrollContext context, int indexSeq,
            long packageId) {
        DynamicObject supplierObj = BusinessDataServiceHelper.newDynamicObject(entityName);
        // billid and entryparentid both hold the project id.
        supplierObj.set("billid", context.getProjectId());
        supplierObj.set("entryparentid", context.getProjectId());
        supplierObj.set("package", packageId);
        supplierObj.set("suppliertype", "bd_supplier");
        supplierObj.set("supplier", context.getSupplierId());
        // The caller's row number is set as given and not checked against existing rows.
        supplierObj.set("seq", indexSeq);
        return supplierObj;
    }

    /** The entity's supplier rows with these ids, as stored. */
    public static List<DynamicObject> reloadSupplierList(String entityName, Set<Long> ids) {
        // Ids with no stored row are absent from the list. Arrays.asList gives a fixed-size list,
        // so adding or removing throws UnsupportedOperationException.
        return Arrays.asList(BusinessDataServiceHelper.load(entityName,
                DynamicObjectUtil.getSelectfields(entityName, false), new QFilter("id", "in", ids).toArray()));
    }

    /** The entity's supplier rows with these ids: id, billid, package.id, supplier.id. */
    public static DynamicObjectCollection reloadSupplierCollection(String entityName, Set<Long> ids) {
        // Query rows holding only these four fields, lighter than the loaded entities of
        // reloadSupplierList.
        return QueryServiceHelper.query(entityName, "id,billid,package.id,supplier.id",
                new QFilter("id", "in", ids).toArray());
    }
}
