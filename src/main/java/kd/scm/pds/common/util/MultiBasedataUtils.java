package kd.scm.pds.common.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Helpers of multi-select base data fields: such a field is an entry whose rows each name one
 * selected row in fbasedataid.
 */
public class MultiBasedataUtils {

    /** The ids of the rows selected in the object's field. */
    public static Set<Long> getBasedataIdSet(DynamicObject obj, String field) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : obj.getDynamicObjectCollection(field)) {
            long id = row.getLong("fbasedataid.id");
            if (id != 0) {
                ids.add(id);
            }
        }
        return ids;
    }
}
