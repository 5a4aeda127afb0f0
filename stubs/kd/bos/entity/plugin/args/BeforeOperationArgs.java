package kd.bos.entity.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

/**
 * Stand-in for the host platform's event before an operation's transaction; a plug-in may
 * cancel the operation with a message.
 */
public class BeforeOperationArgs extends OperationArgs {

    private boolean cancel;
    private String cancelMessage;

    private final List<ExtendedDataEntity> validExtDataEntities;

    public BeforeOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        this(operationKey, new ArrayList<>());
        for (DynamicObject dataEntity : dataEntities) {
            validExtDataEntities.add(new ExtendedDataEntity(dataEntity));
        }
    }

    /** The operation on the bills of the list, which stays the event's own (more can be added to it). */
    public BeforeOperationArgs(String operationKey, List<ExtendedDataEntity> validExtDataEntities) {
        super(operationKey, null);
        this.validExtDataEntities = validExtDataEntities;
    }

    /** The bills that passed the validators. */
    public List<ExtendedDataEntity> getValidExtDataEntities() {
        return validExtDataEntities;
    }

    @Override
    public DynamicObject[] getDataEntities() {
        return validExtDataEntities.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
