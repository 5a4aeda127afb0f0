package kd.scm.src.common.calc;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The synthetic calculation of one project: the bill it is run for (entity, sharing the project's
 * id), the project's quote rows (src_purlistf7) and the run it belongs to.
 */
public class SrcCalcContext {

    private final String entityId;
    private final long projectId;
    private final SrcGlobalCalcContext globalContext;
    private DynamicObject[] purlistObjs = new DynamicObject[0];

    public SrcCalcContext(String entityId, long projectId, SrcGlobalCalcContext globalContext) {
        this.entityId = entityId;
        this.projectId = projectId;
        this.globalContext = globalContext;
    }

    public String getEntityId() {
        return entityId;
    }

    public long getProjectId() {
        return projectId;
    }

    public SrcGlobalCalcContext getGlobalContext() {
        return globalContext;
    }

    public DynamicObject[] getPurlistObjs() {
        return purlistObjs;
    }

    public void setPurlistObjs(DynamicObject[] purlistObjs) {
        this.purlistObjs = purlistObjs;
    }
}
