package kd.scm.src.opplugin.addsupplier;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.scm.pds.common.extplugin.ExtPluginContext;

/**
 * SrcAddSupplierContext
 * <p>
 * 补充供应商-上下文信息
 * </p>
 * 
 */
public class SrcAddSupplierContext extends ExtPluginContext {

    /**
     * Package id of the tender supplier row being built; set by
     * SrcAddSupplierFacade.createTenderSupplier before the handler runs.
     */
    private long packageId;

    /**
     * Supplier id shared by two steps: it fills the tender supplier row and the supplier field of
     * a new purchase list entry, so each facade call overwrites it.
     */
    private long supplierId;

    /**
     * 已选择的供应商对象集合
     */
    private List<DynamicObject> tenderSupObjs;

    /**
     * 采购清单主键-分录行,key是采购清单主键
     */
    private Map<String, DynamicObject> purlistCompMap;

    /**
     * 询价单-组件,key是母版编号
     */
    private Map<String, DynamicObject> compMap;

    /**
     * 轮次
     */
    private String turns;

    /**
     * 原始标的采购清单主键
     */
    private long purlistId;

    /**
     * Entity name of the target bill; SrcAddSupplierCreatePurlistEntry writes billtype '3' for
     * src_negotiatebill and billtype '2' with an entry status for any other name.
     */
    private String entityname;

    /**
     * Source entry of the field copy; only reads are made from it.
     */
    private DynamicObject sourceObj;

    /**
     * Entry that receives the copied values; it is normally the row just added to the component's
     * entryentity.
     */
    private DynamicObject targetObj;

    /**
     * Fields to copy; each name is read from sourceObj, so a name the source lacks throws and is
     * logged, not copied.
     */
    private DataEntityPropertyCollection properties;

    /**
     * Component header that got the new entry, returned by
     * SrcAddSupplierFacade.createPurlistEntry; it stays as it was when the original entry is not
     * found.
     */
    private DynamicObject compObj;

    /**
     * Unsaved tender supplier row built by SrcAddSupplierCreateTenderSupplier; the caller decides
     * whether to save it.
     */
    private DynamicObject tenderSupObj;

    // 排除字段
    private Set<String> excFields;

    /**
     * 获取 packageId
     *
     * @return the packageId
     */
    public long getPackageId() {
        return packageId;
    }

    /**
     * 设置 packageId
     *
     * @param packageId the packageId to set
     */
    public void setPackageId(long packageId) {
        this.packageId = packageId;
    }

    /**
     * 获取 supplierId
     *
     * @return the supplierId
     */
    public long getSupplierId() {
        return supplierId;
    }

    /**
     * 设置 supplierId
     *
     * @param supplierId the supplierId to set
     */
    public void setSupplierId(long supplierId) {
        this.supplierId = supplierId;
    }

    /**
     * 获取 tenderSupObjs
     *
     * @return the tenderSupObjs
     */
    public List<DynamicObject> getTenderSupObjs() {
        return tenderSupObjs;
    }

    /**
     * 设置 tenderSupObjs
     *
     * @param tenderSupObjs the tenderSupObjs to set
     */
    public void setTenderSupObjs(List<DynamicObject> tenderSupObjs) {
        this.tenderSupObjs = tenderSupObjs;
    }

    /**
     * 获取 purlistCompMap
     *
     * @return the purlistCompMap
     */
    public Map<String, DynamicObject> getPurlistCompMap() {
        return purlistCompMap;
    }

    /**
     * 设置 purlistCompMap
     *
     * @param purlistCompMap the purlistCompMap to set
     */
    public void setPurlistCompMap(Map<String, DynamicObject> purlistCompMap) {
        this.purlistCompMap = purlistCompMap;
    }

    /**
     * 获取 compMap
     *
     * @return the compMap
     */
    public Map<String, DynamicObject> getCompMap() {
        return compMap;
    }

    /**
     * 设置 compMap
     *
     * @param compMap the compMap to set
     */
    public void setCompMap(Map<String, DynamicObject> compMap) {
        this.compMap = compMap;
    }

    /**
     * 获取 turns
     *
     * @return the turns
     */
    public String getTurns() {
        return turns;
    }

    /**
     * 设置 turns
     *
     * @param turns the turns to set
     */
    public void setTurns(String turns) {
        this.turns = turns;
    }

    /**
     * 获取 purlistId
     *
     * @return the purlistId
     */
    public long getPurlistId() {
        return purlistId;
    }

    /**
     * 设置 purlistId
     *
     * @param purlistId the purlistId to set
     */
    public void setPurlistId(long purlistId) {
        this.purlistId = purlistId;
    }

    /**
     * 获取 entityname
     *
     * @return the entityname
     */
    public String getEntityname() {
        return entityname;
    }

    /**
     * 设置 entityname
     *
     * @param entityname the entityname to set
     */
    public void setEntityname(String entityname) {
        this.entityname = entityname;
    }

    /**
     * 获取 sourceObj
     *
     * @return the sourceObj
     */
    @Override
    public DynamicObject getSourceObj() {
        return sourceObj;
    }

    /**
     * 设置 sourceObj
     *
     * @param sourceObj the sourceObj to set
     */
    @Override
    public void setSourceObj(DynamicObject sourceObj) {
        this.sourceObj = sourceObj;
    }

    /**
     * 获取 targetObj
     *
     * @return the targetObj
     */
    @Override
    public DynamicObject getTargetObj() {
        return targetObj;
    }

    /**
     * 设置 targetObj
     *
     * @param targetObj the targetObj to set
     */
    @Override
    public void setTargetObj(DynamicObject targetObj) {
        this.targetObj = targetObj;
    }

    /**
     * 获取 properties
     *
     * @return the properties
     */
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /**
     * 设置 properties
     *
     * @param properties the properties to set
     */
    public void setProperties(DataEntityPropertyCollection properties) {
        this.properties = properties;
    }

    /**
     * 获取 compObj
     *
     * @return the compObj
     */
    public DynamicObject getCompObj() {
        return compObj;
    }

    /**
     * 设置 compObj
     *
     * @param compObj the compObj to set
     */
    public void setCompObj(DynamicObject compObj) {
        this.compObj = compObj;
    }

    /**
     * 获取 tenderSupObj
     *
     * @return the tenderSupObj
     */
    public DynamicObject getTenderSupObj() {
        return tenderSupObj;
    }

    /**
     * 设置 tenderSupObj
     *
     * @param tenderSupObj the tenderSupObj to set
     */
    public void setTenderSupObj(DynamicObject tenderSupObj) {
        this.tenderSupObj = tenderSupObj;
    }

    /**
     * 获取 excFields
     *
     * @return the excFields
     */
    public Set<String> getExcFields() {
        return excFields;
    }

    /**
     * 设置 excFields
     *
     * @param excFields the excFields to set
     */
    public void setExcFields(Set<String> excFields) {
        this.excFields = excFields;
    }

}
