package kd.scm.src.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.enums.PdsFlowConfigEnum;

/**
 * Helpers of quick sourcing (快速寻源), a source class of its own.
 */
public class SrcQuickPurUtil {

    /** Whether the source class (a sourceclass reference) is quick sourcing, by its number; false for none. */
    public static boolean isQuickPurchase(DynamicObject sourceClass) {
        // This reads the class's own number; SrcProjectUtil.isQuickPur reads the same number
        // through a project.
        return sourceClass != null && PdsFlowConfigEnum.QUICK_PUR.getCode().equals(sourceClass.getString("number"));
    }
}
