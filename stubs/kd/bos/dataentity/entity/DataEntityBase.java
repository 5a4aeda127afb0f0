package kd.bos.dataentity.entity;

/**
 * Stand-in for the host platform's base of data entities: a data object has a primary key.
 */
public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
