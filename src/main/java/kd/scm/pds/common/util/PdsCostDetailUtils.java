package kd.scm.pds.common.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The cost details of the purchase list rows (src_purlistf7): rows of a cost detail entity
 * (src_costdetail), each naming its purchase list row in purlistentry; a purchase list row's
 * costdetail flag is "1" once it has one, "0" while it has none.
 */
public class PdsCostDetailUtils {

    /**
     * With isCreate, gives each of the purchase list rows (their ids) that has no cost detail a new
     * one and sets its flag "1"; without, deletes their cost details and sets their flag "0".
     */
    public static void handleCostDetail(String entityName, List<DynamicObject> purlistRows, boolean isCreate) {
        // Collecting into a set drops rows given twice. The empty check keeps an "in" filter from
        // running on no ids.
        Set<Long> rowIds = purlistRows.stream().map(row -> row.getLong("id")).collect(Collectors.toSet());
        if (rowIds.isEmpty()) {
            return;
        }
        QFilter detailFilter = new QFilter("purlistentry", "in", rowIds);
        if (isCreate) {
            // Starting from every row and removing those that already have a detail leaves only
            // the rows without one. A row is never given a second detail.
            Set<Long> missing = new HashSet<>(rowIds);
            QueryServiceHelper.query(entityName, "purlistentry.id", detailFilter.toArray())
                    .forEach(row -> missing.remove(row.getLong("purlistentry.id")));
            DynamicObject[] details = missing.stream().map(rowId -> {
                DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(entityName);
                detail.set("purlistentry", rowId);
                return detail;
            }).toArray(DynamicObject[]::new);
            // missing is empty when every row already has a detail.
            SaveServiceHelper.save(details);
        } else {
            // Every detail of these rows is removed, however many a row holds.
            DeleteServiceHelper.delete(entityName, detailFilter.toArray());
        }
        // The flag is set on all given rows, including those that already had a detail.
        DynamicObject[] rows = BusinessDataServiceHelper.load("src_purlistf7", "costdetail",
                new QFilter("id", "in", rowIds).toArray());
        for (DynamicObject row : rows) {
            row.set("costdetail", isCreate ? "1" : "0");
        }
        SaveServiceHelper.save(rows);
    }
}
