package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.store.DataStore;

/**
 * Stand-in for the host platform's delete service over the in-memory data store; it returns how
 * many rows went.
 */
public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return DataStore.delete(entityName, filters);
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return DataStore.delete(type.getName(), Arrays.asList(pks));
    }
}
