package kd.scm.src.common.srcbotp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.scm.pds.common.extplugin.ExtPluginContext;

/**
 * What making projects from source bills (see SrcBotpUtils.createProject) works with: the source
 * bills (sourceBill, sourceObjs) and the project's entity (targetBill), the sourcing method's number
 * (sourceType; none: each scene's purchase type), the status of the purchase list rows made
 * (entryStatus), one project per scene (bySceneItem), the entity of the source's items
 * (purlistSourceBill) and of the project's purchase list (purlistTargetBill) with its parent entity
 * (pentitykey) and component keys (entitykeys, or per scene id sceneEntitykeys); what was made is in
 * resultMap (per source bill number, the numbers of its projects).
 */
public class SrcBotpContext extends ExtPluginContext {

    /**
     * Null means each scene's purtype becomes the project's sourcing method.
     */
    private String sourceType;
    private String entryStatus;
    private boolean bySceneItem;
    private String purlistSourceBill;
    private String purlistTargetBill;
    private String pentitykey;
    /**
     * Starts empty, so createProject gives the purchase list a null entitykey rather than failing
     * when no component keys were set.
     */
    private List<String> entitykeys = new ArrayList<>();
    /**
     * A scene's own keys win over entitykeys in createProject; scenes missing here fall back to
     * entitykeys. getPurListTpl4Scene returns a map of this shape.
     */
    private Map<Long, List<String>> sceneEntitykeys = new HashMap<>();
    /**
     * There is no setter; createProject puts one entry per source bill, a List<String> of project
     * numbers, which is empty when every scene was already pushed.
     */
    private Map<String, Object> resultMap = new HashMap<>();

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getEntryStatus() {
        return entryStatus;
    }

    public void setEntryStatus(String entryStatus) {
        this.entryStatus = entryStatus;
    }

    public boolean isBySceneItem() {
        return bySceneItem;
    }

    public void setBySceneItem(boolean bySceneItem) {
        this.bySceneItem = bySceneItem;
    }

    public String getPurlistSourceBill() {
        return purlistSourceBill;
    }

    public void setPurlistSourceBill(String purlistSourceBill) {
        this.purlistSourceBill = purlistSourceBill;
    }

    public String getPurlistTargetBill() {
        return purlistTargetBill;
    }

    public void setPurlistTargetBill(String purlistTargetBill) {
        this.purlistTargetBill = purlistTargetBill;
    }

    public String getPentitykey() {
        return pentitykey;
    }

    public void setPentitykey(String pentitykey) {
        this.pentitykey = pentitykey;
    }

    public List<String> getEntitykeys() {
        return entitykeys;
    }

    public void setEntitykeys(List<String> entitykeys) {
        this.entitykeys = entitykeys;
    }

    public Map<Long, List<String>> getSceneEntitykeys() {
        return sceneEntitykeys;
    }

    public void setSceneEntitykeys(Map<Long, List<String>> sceneEntitykeys) {
        this.sceneEntitykeys = sceneEntitykeys;
    }

    public Map<String, Object> getResultMap() {
        return resultMap;
    }
}
