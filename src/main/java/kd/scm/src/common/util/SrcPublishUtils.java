package kd.scm.src.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * Publishing a project to its shortlisted suppliers: each gets the bill it answers on, a tender
 * bill (tnd_tenderbill) on a tendering project (source types C0101 to C0104), else a quote bill
 * (tnd_quotebill); the shortlist rows (src_supplierinvite) then show as published (publishstatus
 * "B"; "A" before).
 */
public class SrcPublishUtils {

    /**
     * Any other source type, or none, publishes quote bills.
     */
    private static final Set<String> TENDER_TYPES = PdsCommonUtils.buildSet(new String[] {SourceTypeEnums.BID.getValue(),
            SourceTypeEnums.BID2.getValue(), SourceTypeEnums.BID3.getValue(), SourceTypeEnums.BID4.getValue()});

    /**
     * Creates, saved in the saved state, the bill of each of the shortlisted suppliers (rows with a
     * billid and supplier) on each project that has none there yet.
     */
    public static void autoPublish(DynamicObject[] projectObjs, List<DynamicObject> selectSuppliers) {
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject projectObj : projectObjs) {
            long projectId = PdsCommonUtils.object2Long(projectObj.getPkValue());
            String entityName = TENDER_TYPES.contains(projectObj.getString("sourcetype.number")) ? "tnd_tenderbill"
                    : "tnd_quotebill";
            // Only rows whose billid is this project count; the set gives a supplier listed twice
            // a single bill.
            Set<Long> supplierIds = selectSuppliers.stream().filter(e -> e.getLong("billid") == projectId)
                    .map(e -> e.getLong("supplier.id")).collect(Collectors.toSet());
            // Suppliers that already hold a bill of this entity on the project are dropped, so
            // republishing makes no duplicates.
            QueryServiceHelper.query(entityName, "supplier.id", new QFilter("project", "=", projectId).toArray())
                    .forEach(e -> supplierIds.remove(e.getLong("supplier.id")));
            for (Long supplierId : supplierIds) {
                DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entityName);
                bill.set("project", projectId);
                bill.set("supplier", supplierId);
                bill.set("billstatus", BillStatusEnum.SAVE.getVal());
                bills.add(bill);
            }
        }
        // The bills of all projects are saved in one call, after every project is scanned.
        PdsCommonUtils.saveDynamicObjects(bills);
    }

    /** Marks the entity's shortlist rows with these ids published. */
    public static void updatePublishStatus(String entityName, Set<Long> ids) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityName, "publishstatus",
                new QFilter("id", "in", ids).toArray());
        for (DynamicObject row : rows) {
            // Rows already published are set again; ids with no row are skipped.
            row.set("publishstatus", "B");
        }
        PdsCommonUtils.saveDynamicObjects(rows);
    }
}
