/*
 * Carries one validator run's inputs and outcome: SrcCommonValidatorHelper fills a new instance
 * for each enabled pds_validatorconfig row with the bill, entity, operation, view and row id,
 * passes it to the validator, then reads isSucced and collects getMessage when it is false. A
 * validator reports failure through ISrcValidator.getUnSuccedResult, which sets the flag and the
 * message together.
 */
package kd.scm.pds.common.validator;

import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * What a validator works on and gives back: the bill, its entity (bizObject), the operation, the
 * view, the configuration row that runs the validator (pluginId), and the success flag and
 * message.
 */
public class SrcValidatorData {

    private DynamicObject billObj;
    private String bizObject;
    private String operation;
    private IFormView view;
    /**
     * Each instance starts with its own fresh option, so it is null only if setOption is given
     * null.
     */
    private OperateOption option = OperateOption.create();
    /**
     * The id of the pds_validatorconfig row, as the query returned it.
     */
    private Object pluginId;
    /**
     * Starts true, so a validator that sets nothing counts as passed.
     */
    private boolean succed = true;
    private String message;
    /**
     * Null unless a caller sets it; SrcCommonValidatorHelper.validate never does.
     */
    private Set<Long> purlistIds;

    public DynamicObject getBillObj() {
        return billObj;
    }

    public void setBillObj(DynamicObject billObj) {
        this.billObj = billObj;
    }

    public String getBizObject() {
        return bizObject;
    }

    public void setBizObject(String bizObject) {
        this.bizObject = bizObject;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public Object getPluginId() {
        return pluginId;
    }

    public void setPluginId(Object pluginId) {
        this.pluginId = pluginId;
    }

    public boolean isSucced() {
        return succed;
    }

    public void setSucced(boolean succed) {
        this.succed = succed;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Set<Long> getPurlistIds() {
        return purlistIds;
    }

    public void setPurlistIds(Set<Long> purlistIds) {
        this.purlistIds = purlistIds;
    }
}
