package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.store.DataStore;

/**
 * Stand-in for the host platform's data entity type: the entity's (or entry's) name and its
 * properties. With no metadata to read, the properties are the fields that its rows in the data
 * store hold.
 */
public class DynamicObjectType {

    private final String name;
    private DataEntityPropertyCollection properties;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public DynamicObjectType(String name, DataEntityPropertyCollection properties) {
        this(name);
        this.properties = properties;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties != null ? properties : DataStore.properties(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
