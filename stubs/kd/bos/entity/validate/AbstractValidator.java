package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * Stand-in for the host platform's operation validator: the host hands it the bills and the
 * operation key, runs {@link #validate()}, and takes the bills it reported with an error out of
 * the operation.
 */
public abstract class AbstractValidator {

    /** The bills handed to the validator (validators read the field itself). */
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String operateKey;
    private OperateOption option = OperateOption.create();
    private final List<OperateErrorInfo> errors = new ArrayList<>();

    public abstract void validate();

    public void initialize(String operateKey, ExtendedDataEntity[] dataEntities, OperateOption option) {
        this.operateKey = operateKey;
        this.dataEntities = dataEntities;
        this.option = option;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public List<OperateErrorInfo> getErrors() {
        return errors;
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        errors.add(new OperateErrorInfo(dataEntity.getBillPkId(), message, level));
    }
}
