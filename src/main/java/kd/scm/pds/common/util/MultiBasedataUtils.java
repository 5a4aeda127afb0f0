package kd.scm.pds.common.util;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Helpers of multi-select base data fields: such a field is an entry whose rows each name one
 * selected row in fbasedataid.
 */
public class MultiBasedataUtils {

    /** The ids of the rows selected in the object's field. */
    public static Set<Long> getBasedataIdSet(DynamicObject obj, String field) {
        // A HashSet, so order is not kept. Rows with id 0, where nothing is selected, are skipped.
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : obj.getDynamicObjectCollection(field)) {
            long id = row.getLong("fbasedataid.id");
            if (id != 0) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** Makes the rows selected in the entry row's field those with these ids (each kept as its id). */
    public static void setMultiBasedataForEntryRow(DynamicObject row, Set<Long> ids, String field) {
        DynamicObjectCollection rows = row.getDynamicObjectCollection(field);
        // Clearing first means the field holds exactly the given ids afterwards; an empty set
        // empties it.
        rows.clear();
        for (Long id : ids) {
            rows.addNew().set("fbasedataid", id);
        }
    }

    /** Makes the rows selected in the object's field those selected in the rows of another such field. */
    public static void setMultiBasedataForObject(DynamicObject obj, DynamicObjectCollection rows, String field) {
        // A LinkedHashSet keeps the source's order and drops repeats. Unlike getBasedataIdSet, an
        // id of 0 is not filtered out.
        Set<Long> ids = new LinkedHashSet<>();
        rows.forEach(row -> ids.add(row.getLong("fbasedataid.id")));
        setMultiBasedataForEntryRow(obj, ids, field);
    }
}
