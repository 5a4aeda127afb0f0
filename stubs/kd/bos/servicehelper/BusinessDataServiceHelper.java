package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.store.DataStore;

/**
 * Stand-in for the host platform's bill loader, reading whole rows from the in-memory data store
 * (the selected properties are not narrowed).
 */
public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return DataStore.select(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = DataStore.get(type.getName(), pk);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return DataStore.get(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return DataStore.get(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return DataStore.get(type.getName(), pk);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = DataStore.select(entityName, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Fills the rows that the objects' fields reference from the data store. */
    public static void loadRefence(Object[] objs, DynamicObjectType type) {
        // This stub loads nothing: it only reads the fields of each referenced row and discards
        // them, whereas the platform's loadRefence fills the referenced rows from the database.
        for (Object obj : objs) {
            ((DynamicObject) obj).fields().values().forEach(value -> {
                if (value instanceof DynamicObject) {
                    ((DynamicObject) value).fields();
                }
            });
        }
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }
}
