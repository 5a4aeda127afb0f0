/*
 * Carries one extension run's data through every handler registered under a number.
 * ExtPluginFactory.executeExtplugin stamps the number on it and hands the same instance to each
 * handler in order. After each handler it reads isSucced, stopping (and, if asked, throwing a
 * business exception with getMessage) once a handler clears it. ExtFilterUtils reads getBillObj to
 * find the bill's sourcing method and flow, so the bill should be set before filters are checked.
 * Because a single instance passes through all handlers, anything one handler stores here is seen
 * by the handlers after it.
 */
package kd.scm.pds.common.extplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * What the extension handlers work on and hand to each other: the bill, its entity and id, the
 * operation, the project, the source and target bills of a conversion, parameters; and what they
 * report (success and message). The flags verifyOk and handleOk start true.
 */
public class ExtPluginContext {

    /**
     * ExtFilterUtils reads this bill's entity type and properties, so it must be set (non-null)
     * before extension filters are matched.
     */
    private DynamicObject billObj;
    /**
     * Starts true, so a run where no handler is registered, or none sets it false, counts as
     * succeeded without any message.
     */
    private boolean succed = true;
    /**
     * Read by executeExtplugin only after a handler leaves succed false, as the text of the thrown
     * business exception; otherwise it may stay null.
     */
    private String message;
    private long billId;
    private String entityId;
    private String operationKey;
    /**
     * Overwritten by executeExtplugin with the number being run, so a value set before the run
     * does not survive it.
     */
    private String pluginNumber;
    private long projectId;
    private DynamicObject projectObj;
    private DynamicObject sourceObj;
    /**
     * These lists, maps and sets start empty rather than null, so handlers can add to them without
     * a check; getters hand out the live collection and setters replace it.
     */
    private List<DynamicObject> sourceObjs = new ArrayList<>();
    private DynamicObject targetObj;
    private List<DynamicObject> targetObjs = new ArrayList<>();
    private String sourceBill;
    private String targetBill;
    private Map<Object, Object> paramMap = new HashMap<>();
    /**
     * Has no setter, so every handler works on the one map created with the context.
     */
    private Map<String, Object> paramMap2 = new HashMap<>();
    private Set<String> compKeys = new HashSet<>();
    private boolean verifyOk = true;
    private boolean handleOk = true;

    public DynamicObject getBillObj() {
        return billObj;
    }

    public void setBillObj(DynamicObject billObj) {
        this.billObj = billObj;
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

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getPluginNumber() {
        return pluginNumber;
    }

    public void setPluginNumber(String pluginNumber) {
        this.pluginNumber = pluginNumber;
    }

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public DynamicObject getProjectObj() {
        return projectObj;
    }

    public void setProjectObj(DynamicObject projectObj) {
        this.projectObj = projectObj;
    }

    public DynamicObject getSourceObj() {
        return sourceObj;
    }

    public void setSourceObj(DynamicObject sourceObj) {
        this.sourceObj = sourceObj;
    }

    public List<DynamicObject> getSourceObjs() {
        return sourceObjs;
    }

    public void setSourceObjs(List<DynamicObject> sourceObjs) {
        this.sourceObjs = sourceObjs;
    }

    public DynamicObject getTargetObj() {
        return targetObj;
    }

    public void setTargetObj(DynamicObject targetObj) {
        this.targetObj = targetObj;
    }

    public List<DynamicObject> getTargetObjs() {
        return targetObjs;
    }

    public void setTargetObjs(List<DynamicObject> targetObjs) {
        this.targetObjs = targetObjs;
    }

    public String getSourceBill() {
        return sourceBill;
    }

    public void setSourceBill(String sourceBill) {
        this.sourceBill = sourceBill;
    }

    public String getTargetBill() {
        return targetBill;
    }

    public void setTargetBill(String targetBill) {
        this.targetBill = targetBill;
    }

    /**
     * The conversion rules to push by. Not kept: its one caller gives none, and the push
     * (PdsBOTPUtils) goes by the source and target entities alone.
     */
    public void setRules(List<String> rules) {
    }

    public Map<Object, Object> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<Object, Object> paramMap) {
        this.paramMap = paramMap;
    }

    public Map<String, Object> getParamMap2() {
        return paramMap2;
    }

    public Set<String> getCompKeys() {
        return compKeys;
    }

    public void setCompKeys(Set<String> compKeys) {
        this.compKeys = compKeys;
    }

    public boolean isVerifyOk() {
        return verifyOk;
    }

    public void setVerifyOk(boolean verifyOk) {
        this.verifyOk = verifyOk;
    }

    public boolean isHandleOk() {
        return handleOk;
    }

    public void setHandleOk(boolean handleOk) {
        this.handleOk = handleOk;
    }
}
