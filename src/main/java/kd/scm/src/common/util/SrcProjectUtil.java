package kd.scm.src.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.enums.SrcBizStatusEnum;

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

    // ---- Added for group 4 (h7): whether a bill's project has ended, its component data ----

    /** Whether the project of the bill (its bizstatus, which a node bill shares) has ended. */
    public static boolean isEnded(DynamicObject billObj) {
        return SrcBizStatusEnum.ENDED.getVal().equals(billObj.getString("bizstatus"));
    }

    /**
     * Creates and saves the data of each component that the bill's template lists and the bill
     * does not have yet (see TemplateUtil).
     */
    public static void createExtObj(DynamicObject billObj) {
        String entity = billObj.getDataEntityType().getName();
        long billId = SrmCommonUtil.getPkValue(billObj);
        for (String compKey : TemplateUtil.getCompKeyList(billObj)) {
            if (TemplateUtil.getComponentData(billId, entity, compKey) == null) {
                SaveServiceHelper.save(new DynamicObject[] {TemplateUtil.createCompData(entity, billId, compKey)});
            }
        }
    }
}
