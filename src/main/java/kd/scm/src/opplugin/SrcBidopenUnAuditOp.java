/*
 * Unaudit of a bid-opening bill is blocked once any bid on it has been opened. For each bill, the
 * open component data "src_bidopen_open" is loaded by the bill's id and each entry row is checked.
 * An entry with the technical or business bid opened cancels the whole operation. The first check
 * only chooses the technical-bid message, and it applies when bid assessment is also processing or
 * handled.
 */
package kd.scm.src.opplugin;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.util.SrcBidCompTplUtil;

public class SrcBidopenUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dynamicObject : dataEntities) {
            DynamicObject bidOpenObj = TemplateUtil.getComponentData(String.valueOf(dynamicObject.getPkValue()), "src_bidopen_open");
            DynamicObjectCollection openObjCol = bidOpenObj.getDynamicObjectCollection("entryentity");
            for (DynamicObject openObj : openObjCol) {
                // 评标已处理或处理中且已开技术标时不允许反审核
                List<String> bizObjs = SrcBidCompTplUtil.getProcessingOrHandledBizObjs(dynamicObject);
                Boolean isTecOpen = openObj.getBoolean("istecopen");
                if (bizObjs.stream().anyMatch(bizObj -> Objects.equals(bizObj, "src_bidassess")) && isTecOpen) {
                    e.setCancelMessage(ResManager.loadKDString("项目已开技术标，不允许反审核。", "SrcBidopenUnAuditOp_0", "scm-src-opplugin", new Object[0]));
                    e.setCancel(true);
                    // The first blocking entry cancels the batch and ends all checks, so only one
                    // message is shown.
                    return;
                }
                Boolean isBizOpen = openObj.getBoolean("isbizopen");
                // This also catches a technical bid opened while assessment has not started, using
                // the business-bid message.
                if (isTecOpen || isBizOpen) {
                    e.setCancelMessage(ResManager.loadKDString("项目已开商务标，不允许反审核。", "SrcBidopenUnAuditOp_1", "scm-src-opplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
            }
        }
    }


}
