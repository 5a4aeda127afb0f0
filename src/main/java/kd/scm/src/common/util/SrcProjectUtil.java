package kd.scm.src.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.PdsFlowConfigEnum;
import kd.scm.pds.common.enums.ProcessStatusEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.enums.SrcBizStatusEnum;

/**
 * Helpers of a sourcing project.
 */
public class SrcProjectUtil {

    /** Whether the project is a quick sourcing one, by its source class; false for no project. */
    public static boolean isQuickPur(DynamicObject projectObj) {
        // The enum code is the receiver, so a missing sourceclass number gives false.
        return projectObj != null
                && PdsFlowConfigEnum.QUICK_PUR.getCode().equals(projectObj.getString("sourceclass.number"));
    }

    /**
     * Makes a new bill of the entity for the sourcing method (pds_sourcetype, by number) and the
     * flow (pds_flowconfig): saved (billstatus A, its number the method's and its id) when asked,
     * and gives its id; 0 when there is no such method.
     */
    public static long createNewBillId(String entityName, String sourceTypeNumber, long flowId, boolean isSave) {
        // 0 means there is no method of that number, and then no bill is made.
        long sourceTypeId = PdsCommonUtils.getBasedataIdByNumber("pds_sourcetype", sourceTypeNumber);
        if (sourceTypeId == 0L) {
            return 0L;
        }
        DynamicObject billObj = BusinessDataServiceHelper.newDynamicObject(entityName);
        // The key is set before billno because billno embeds it: number "N" and id 123 give
        // "N-123".
        PdsCommonUtils.setPrimaryKey(billObj);
        billObj.set("billno", PdsCommonUtils.buildString(sourceTypeNumber, "-", billObj.getPkValue()));
        billObj.set("billstatus", BillStatusEnum.SAVE.getVal());
        billObj.set("sourcetype", BusinessDataServiceHelper.loadSingle(sourceTypeId, "pds_sourcetype"));
        billObj.set("srctype", BusinessDataServiceHelper.loadSingle(flowId, "pds_flowconfig"));
        if (isSave) {
            // Unsaved, the bill still has its id set and returned, so a caller can save it later
            // under that id.
            PdsCommonUtils.saveDynamicObjects(billObj);
        }
        return PdsCommonUtils.object2Long(billObj.getPkValue());
    }

    /** Gives the project the business type, when there is one. */
    public static void setBizTypeDefaultValue(DynamicObject projectObj, DynamicObject bizType) {
        if (bizType != null) {
            projectObj.set("biztype", bizType);
        }
    }

    /**
     * Builds the project's stages (entrymainflow) from the nodes of its flow (srctype.entrynode):
     * each node's business node, template and entity (template.bizobject); the first stage is in
     * process, the others not started.
     */
    public static void createEntryData(DynamicObject projectObj) {
        DynamicObjectCollection stages = projectObj.getDynamicObjectCollection("entrymainflow");
        // Old stages are cleared first, so a rebuild never duplicates them; with no flow the
        // project is left with no stages.
        stages.clear();
        DynamicObject flowObj = BusinessDataServiceHelper.loadSingle(projectObj.getLong("srctype.id"), "pds_flowconfig");
        if (flowObj == null) {
            return;
        }
        for (DynamicObject node : flowObj.getDynamicObjectCollection("entrynode")) {
            DynamicObject stage = stages.addNew();
            PdsCommonUtils.setPrimaryKey(stage);
            // size is read after addNew, so seq runs 1, 2, 3 in node order.
            stage.set("seq", stages.size());
            stage.set("biznode", node.get("biznode"));
            stage.set("template", node.get("template"));
            stage.set("bizobject", node.get("template.bizobject"));
            // size is 1 only for the first node, which is the one marked in process.
            stage.set("bizstatus", stages.size() == 1 ? ProcessStatusEnums.PROCESSING.getValue()
                    : ProcessStatusEnums.NOTSTARTED.getValue());
        }
    }

    // ---- Whether a bill's project has ended, its component data ----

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
            // Only missing components are made, so a rerun adds no duplicates; each is saved on
            // its own.
            if (TemplateUtil.getComponentData(billId, entity, compKey) == null) {
                SaveServiceHelper.save(new DynamicObject[] {TemplateUtil.createCompData(entity, billId, compKey)});
            }
        }
    }
}
