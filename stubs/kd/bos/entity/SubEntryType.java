package kd.bos.entity;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the host platform's sub-entry type: the type of the rows of an entry that lies
 * inside another entry's rows (the data store gives it to such rows).
 */
public class SubEntryType extends DynamicObjectType {

    public SubEntryType(String name, DataEntityPropertyCollection properties) {
        super(name, properties);
    }
}
