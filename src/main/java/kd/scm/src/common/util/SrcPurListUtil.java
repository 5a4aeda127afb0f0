package kd.scm.src.common.util;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.TemplateUtil;

/**
 * Helpers of a sourcing project's purchase list (src_purlistf7 rows: project, purlist, entrystatus).
 */
public class SrcPurListUtil {

    /** The packages of the project that still hold an opened purchase list row. */
    public static Set<Long> getValidPackageIds(long projectId) {
        QFilter filter = new QFilter("project", "=", projectId).and("entrystatus", "=",
                ProjectStatusEnums.OPENED.getValue());
        // A package that holds several opened rows appears once.
        return QueryServiceHelper.query("src_purlistf7", "purlist.package.id", filter.toArray()).stream()
                .map(row -> row.getLong("purlist.package.id")).collect(Collectors.toSet());
    }

    // ---- A purchase list's packages and suppliers ----

    /**
     * The project's package without a name (src_packagef7: project, packagename), the package of a
     * project not divided into packages; 0 when it has none.
     */
    public static long getNoPackageNameId(long projectId) {
        // With several unnamed packages, the first row returned is taken.
        return QueryServiceHelper.query("src_packagef7", "id,packagename", new QFilter("project", "=", projectId).toArray())
                .stream().filter(row -> StringUtils.isBlank(row.get("packagename"))).mapToLong(row -> row.getLong("id"))
                .findFirst().orElse(0L);
    }

    /**
     * Gives the audited purchase list's items (the entryentity rows of its standard component
     * src_purlist_stand) their packages: each package name of the items (packagename, none on a
     * list not divided into packages) is a package of the project (src_packagef7, the list's id),
     * made when the project has none of that name, and each item names its package.
     */
    public static void updatePurListEntry(DynamicObject purlistObj) {
        // Without the standard component, no package is made and no item is touched.
        DynamicObject compObj = standComp(purlistObj);
        if (compObj == null) {
            return;
        }
        long projectId = SrmCommonUtil.getPkValue(purlistObj);
        Map<String, Long> packages = new HashMap<>(8);
        // Names are trimmed, so " P1" and "P1" share one package; an unnamed package is keyed by
        // "".
        QueryServiceHelper.query("src_packagef7", "id,packagename", new QFilter("project", "=", projectId).toArray())
                .forEach(row -> packages.put(packageName(row), row.getLong("id")));
        for (DynamicObject item : compObj.getDynamicObjectCollection("entryentity")) {
            // On a list not divided into packages, every item goes to the one "" package, whatever
            // its own packagename says.
            String name = purlistObj.getBoolean("ismultipackage") ? packageName(item) : "";
            Long packageId = packages.get(name);
            if (packageId == null) {
                DynamicObject packageObj = BusinessDataServiceHelper.newDynamicObject("src_packagef7");
                packageObj.set("project", projectId);
                packageObj.set("packagename", name);
                // seq follows the packages already there: with 2 existing, the new one gets 3.
                packageObj.set("seq", packages.size() + 1);
                // The package is saved at once for its id, and the map lets later items of the
                // same name reuse it.
                SaveServiceHelper.save(new DynamicObject[] {packageObj});
                packageId = SrmCommonUtil.getPkValue(packageObj);
                packages.put(name, packageId);
            }
            item.set("package", packageId);
        }
        // The component is saved once, after every item has its package.
        SaveServiceHelper.save(new DynamicObject[] {compObj});
    }

    /** Removes the packages that the purchase list's audit gave its project, and its items' packages. */
    public static void deletePurlistCompPackage(DynamicObject purlistObj) {
        // Every package of the project is deleted, not only those this list's items name.
        DeleteServiceHelper.delete("src_packagef7", new QFilter("project", "=", SrmCommonUtil.getPkValue(purlistObj)).toArray());
        DynamicObject compObj = standComp(purlistObj);
        if (compObj != null) {
            // Items keep their rows but lose their package.
            compObj.getDynamicObjectCollection("entryentity").forEach(item -> item.set("package", null));
            SaveServiceHelper.save(new DynamicObject[] {compObj});
        }
    }

    /** Removes a quick sourcing project's bid materials: the rows of its own purchase list (src_purlistf7, no supplier). */
    public static void deleteBidMaterial(DynamicObject purlistObj) {
        // supplier 0 selects the project's own rows, so the suppliers' rows stay.
        DeleteServiceHelper.delete("src_purlistf7", new QFilter("project", "=", SrmCommonUtil.getPkValue(purlistObj))
                .and("supplier", "=", 0L).toArray());
    }

    /**
     * Gives each item of the purchase list (its standard component's entryentity rows) as suppliers
     * (the multi-select field suppliers) those that the source list (pm_sourcelist: material,
     * supplier) names for its material (material), when it names any.
     */
    public static void createSupDataBySourceList(DynamicObject purlistObj) {
        DynamicObject compObj = standComp(purlistObj);
        if (compObj == null) {
            return;
        }
        for (DynamicObject item : compObj.getDynamicObjectCollection("entryentity")) {
            // The query also runs for material 0, and the check below then ignores the result; the
            // LinkedHashSet keeps the list's order and drops repeats.
            Set<Long> suppliers = QueryServiceHelper.query("pm_sourcelist", "supplier.id",
                    new QFilter("material", "=", item.getLong("material.id")).toArray()).stream()
                    .map(row -> row.getLong("supplier.id")).collect(Collectors.toCollection(LinkedHashSet::new));
            // Items with no material, or none listed, keep their current suppliers.
            if (item.getLong("material.id") != 0L && !suppliers.isEmpty()) {
                MultiBasedataUtils.setMultiBasedataForEntryRow(item, suppliers, "suppliers");
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {compObj});
    }

    /**
     * Adds to the project's invitation (the entrysupplier rows of its src_supplier_invite component
     * data) each supplier of its purchase list's items (suppliers, see createSupDataBySourceList)
     * on the item's package, when the invitation has none of that package and supplier; saves it.
     */
    public static void createInviteSupEntryByItemSup(DynamicObject projectObj, DynamicObject inviteComp) {
        DynamicObject compObj = standComp(projectObj);
        if (compObj == null) {
            return;
        }
        DynamicObjectCollection rows = inviteComp.getDynamicObjectCollection("entrysupplier");
        // Key is package and supplier ids joined by "_": package 5 and supplier 9 give "5_9".
        Set<String> invited = rows.stream().map(row -> row.getLong("package.id") + "_" + row.getLong("supplier.id"))
                .collect(Collectors.toSet());
        for (DynamicObject item : compObj.getDynamicObjectCollection("entryentity")) {
            for (Long supplierId : MultiBasedataUtils.getBasedataIdSet(item, "suppliers")) {
                // add is false for a pair already present, so a supplier named on two items of one
                // package is invited once.
                if (invited.add(item.getLong("package.id") + "_" + supplierId)) {
                    DynamicObject row = rows.addNew();
                    row.set("package", item.getLong("package.id"));
                    row.set("suppliertype", "bd_supplier");
                    row.set("supplier", supplierId);
                    row.set("isinvite", "1");
                    row.set("isconfirm", "1");
                }
            }
        }
        // The invitation is saved even when no row was added.
        SaveServiceHelper.save(new DynamicObject[] {inviteComp});
    }

    /** The bill's standard purchase list component data (src_purlist_stand, under the bill's id); null when none. */
    private static DynamicObject standComp(DynamicObject billObj) {
        // The component data is looked up by the bill's id as a string.
        return TemplateUtil.getComponentData(String.valueOf(billObj.getPkValue()), "src_purlist_stand");
    }

    private static String packageName(DynamicObject row) {
        // null reads as "", and other names are trimmed, so keys match the trimmed names of the
        // items.
        return row.getString("packagename") == null ? "" : row.getString("packagename").trim();
    }

    // ---- Adding suppliers, enrolment ----

    /**
     * The project's own purchase list rows (those with no supplier, each the item that the
     * suppliers' rows name in purlist), with all their fields, by the id of that item.
     */
    public static Map<String, DynamicObject> getPurlistAllEntryMap(long projectId) {
        QFilter filter = new QFilter("project", "=", projectId).and("supplier", "=", 0L);
        Map<String, DynamicObject> rows = new HashMap<>(16);
        for (DynamicObject row : BusinessDataServiceHelper.load("src_purlistf7",
                DynamicObjectUtil.getSelectfields("src_purlistf7", false), filter.toArray())) {
            // Keyed by the purlist id as a string; a later row of the same item replaces the
            // earlier one.
            rows.put(String.valueOf(row.getLong("purlist.id")), row);
        }
        return rows;
    }

    /** The bill's purchase list component data (see TemplateUtil), by component key. */
    public static Map<String, DynamicObject> getPurlistCompDataMap(String entityName, long billId) {
        Map<String, DynamicObject> comps = new HashMap<>(4);
        // Only components the bill has data for appear in the map.
        for (String compKey : TemplateUtil.getPurListCompKeySet()) {
            DynamicObject comp = TemplateUtil.getComponentData(billId, entityName, compKey);
            if (comp != null) {
                comps.put(compKey, comp);
            }
        }
        return comps;
    }

    /**
     * Adds to the list a new (unsaved) tender supplier row (src_bidopensupplier) of the project for
     * each invited supplier's row (package.id, supplier.id) whose package and supplier have none
     * yet: invited and confirmed, not abandoned, tendering only on a quick sourcing project.
     */
    public static void createTenderSupEntry(DynamicObject projectObj, DynamicObjectCollection inviteRows,
            List<DynamicObject> supplierList) {
        long projectId = Long.parseLong(String.valueOf(projectObj.getPkValue()));
        // Keys use "|" here, unlike the "_" of the invitation keys.
        Set<String> pkgSups = QueryServiceHelper.query("src_bidopensupplier", "package.id,supplier.id",
                new QFilter("billid", "=", projectId).toArray()).stream()
                .map(e -> e.getLong("package.id") + "|" + e.getLong("supplier.id")).collect(Collectors.toSet());
        for (DynamicObject inviteRow : inviteRows) {
            // add is false for pairs already in src_bidopensupplier or earlier in inviteRows, so
            // each pair gets one row.
            if (pkgSups.add(inviteRow.getLong("package.id") + "|" + inviteRow.getLong("supplier.id"))) {
                DynamicObject tenderSup = BusinessDataServiceHelper.newDynamicObject("src_bidopensupplier");
                tenderSup.set("billid", projectId);
                tenderSup.set("entryparentid", projectId);
                tenderSup.set("package", inviteRow.getLong("package.id"));
                tenderSup.set("suppliertype", "bd_supplier");
                tenderSup.set("supplier", inviteRow.getLong("supplier.id"));
                tenderSup.set("isinvite", "1");
                tenderSup.set("isconfirm", "1");
                tenderSup.set("isabandon", "0");
                // A supplier on a quick sourcing project counts as tendering at once; on other
                // projects it does not.
                tenderSup.set("istender", SrcProjectUtil.isQuickPur(projectObj) ? "1" : "0");
                // Nothing is saved here; the rows only join the caller's list.
                supplierList.add(tenderSup);
            }
        }
    }
}
