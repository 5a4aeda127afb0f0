package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform's wrapper of a bill handed to validators.
 */
public class ExtendedDataEntity {

    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    /** The bill, with its row index and its index among the operation's bills (not kept by the stand-in). */
    public ExtendedDataEntity(DynamicObject dataEntity, int rowIndex, int dataEntityIndex) {
        this(dataEntity);
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }
}
