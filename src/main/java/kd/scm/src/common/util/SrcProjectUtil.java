package kd.scm.src.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Helpers of a sourcing project.
 */
public class SrcProjectUtil {

    /** The number of the source class (sourceclass) of quick sourcing (快速寻源). */
    private static final String QUICK_PUR_CLASS = "C011402";

    /** Whether the project is a quick sourcing one, by its source class; false for no project. */
    public static boolean isQuickPur(DynamicObject projectObj) {
        return projectObj != null && QUICK_PUR_CLASS.equals(projectObj.getString("sourceclass.number"));
    }
}
