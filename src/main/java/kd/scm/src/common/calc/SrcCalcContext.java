package kd.scm.src.common.calc;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The synthetic calculation of one project: the bill it is run for (entity, sharing the project's
 * id), and the project's quote rows (src_purlistf7).
 */
public class SrcCalcContext {

    private final String entityId;
    private final long projectId;
    private DynamicObject[] purlistObjs = new DynamicObject[0];

    public SrcCalcContext(String entityId, long projectId) {
        this.entityId = entityId;
        this.projectId = projectId;
    }

    public String getEntityId() {
        return entityId;
    }

    public long getProjectId() {
        return projectId;
    }

    public DynamicObject[] getPurlistObjs() {
        return purlistObjs;
    }

    public void setPurlistObjs(DynamicObject[] purlistObjs) {
        this.purlistObjs = purlistObjs;
    }
}
