package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the host platform's reference data provider: fills the referenced rows of objects.
 */
@FunctionalInterface
public interface IRefrencedataProvider {

    void fillReferenceData(Object[] objs, DynamicObjectType type);
}
