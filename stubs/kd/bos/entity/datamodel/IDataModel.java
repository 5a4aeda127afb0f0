package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

/**
 * Stand-in for the host platform's form data model: the bill a form shows.
 */
public interface IDataModel {

    DynamicObject getDataEntity();

    /** The bill; the flag (whether its entries are loaded too) changes nothing here, as they always are. */
    DynamicObject getDataEntity(boolean includeEntries);

    MainEntityType getDataEntityType();
}
