package kd.scm.src.common.calc;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The synthetic calculation of one project: the project's quote rows (src_purlistf7).
 */
public class SrcCalcContext {

    /**
     * Starts empty, not null, so the steps can loop over it without a check.
     */
    private DynamicObject[] purlistObjs = new DynamicObject[0];

    public DynamicObject[] getPurlistObjs() {
        return purlistObjs;
    }

    public void setPurlistObjs(DynamicObject[] purlistObjs) {
        this.purlistObjs = purlistObjs;
    }
}
