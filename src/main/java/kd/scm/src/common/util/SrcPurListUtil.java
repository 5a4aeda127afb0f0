package kd.scm.src.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.util.TemplateUtil;

/**
 * Helpers of a sourcing project's purchase list (src_purlistf7 rows: project, purlist, entrystatus).
 */
public class SrcPurListUtil {

    /** The packages of the project that still hold an opened purchase list row. */
    public static Set<Long> getValidPackageIds(long projectId) {
        QFilter filter = new QFilter("project", "=", projectId).and("entrystatus", "=",
                ProjectStatusEnums.OPENED.getValue());
        return QueryServiceHelper.query("src_purlistf7", "purlist.package.id", filter.toArray()).stream()
                .map(row -> row.getLong("purlist.package.id")).collect(Collectors.toSet());
    }

    // ---- group 5: adding suppliers, enrolment ----

    /**
     * The project's own purchase list rows (those with no supplier, each the item that the
     * suppliers' rows name in purlist), with all their fields, by the id of that item.
     */
    public static Map<String, DynamicObject> getPurlistAllEntryMap(long projectId) {
        QFilter filter = new QFilter("project", "=", projectId).and("supplier", "=", 0L);
        Map<String, DynamicObject> rows = new HashMap<>(16);
        for (DynamicObject row : BusinessDataServiceHelper.load("src_purlistf7",
                DynamicObjectUtil.getSelectfields("src_purlistf7", false), filter.toArray())) {
            rows.put(String.valueOf(row.getLong("purlist.id")), row);
        }
        return rows;
    }

    /** The bill's purchase list component data (see TemplateUtil), by component key. */
    public static Map<String, DynamicObject> getPurlistCompDataMap(String entityName, long billId) {
        Map<String, DynamicObject> comps = new HashMap<>(4);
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
        Set<String> pkgSups = QueryServiceHelper.query("src_bidopensupplier", "package.id,supplier.id",
                new QFilter("billid", "=", projectId).toArray()).stream()
                .map(e -> e.getLong("package.id") + "|" + e.getLong("supplier.id")).collect(Collectors.toSet());
        for (DynamicObject inviteRow : inviteRows) {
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
                tenderSup.set("istender", SrcProjectUtil.isQuickPur(projectObj) ? "1" : "0");
                supplierList.add(tenderSup);
            }
        }
    }
}
