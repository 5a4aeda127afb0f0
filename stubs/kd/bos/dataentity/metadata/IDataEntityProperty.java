package kd.bos.dataentity.metadata;

/**
 * Stand-in for the host platform's property of an entity type: a field or an entry, by name.
 */
public interface IDataEntityProperty {

    String getName();
}
