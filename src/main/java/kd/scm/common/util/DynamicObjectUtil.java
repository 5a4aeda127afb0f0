package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * Helpers for data objects.
 */
public class DynamicObjectUtil {

    /**
     * The fields of an entity, comma-separated, for loading its bills: its header fields and, when
     * includeEntry is set, each entry's fields as "entry.field".
     */
    public static String getSelectfields(String entityName, boolean includeEntry) {
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityName).getProperties()) {
            // Entries are collection properties; their fields are named through the entry, so
            // entry "entryentity" with field "qty" gives "entryentity.qty".
            if (!(property instanceof DynamicCollectionProperty)) {
                fields.add(property.getName());
            } else if (includeEntry) {
                // Only one level is walked: a subentry inside an entry is added as
                // "entry.subentry", and its own fields are not listed.
                for (IDataEntityProperty entryField : ((DynamicCollectionProperty) property)
                        .getDynamicCollectionItemPropertyType().getProperties()) {
                    fields.add(property.getName() + "." + entryField.getName());
                }
            }
        }
        return String.join(",", fields);
    }

    /** The names of the fields the object holds that are not entries. */
    public static List<String> getDynamicAllProperties(DynamicObject obj) {
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            if (!(property instanceof DynamicCollectionProperty)) {
                fields.add(property.getName());
            }
        }
        return fields;
    }

    /** Numbers the rows of the bill's entry 1, 2, 3... in their order (their seq). */
    public static void setBillEntrySeq(DynamicObject billObj, String entryKey) {
        int seq = 1;
        // Seq follows the collection's current order, so reorder the rows before calling.
        for (DynamicObject row : billObj.getDynamicObjectCollection(entryKey)) {
            // Numbering restarts at 1 on every call, so rows removed earlier leave no gaps.
            row.set("seq", seq++);
        }
    }
}
