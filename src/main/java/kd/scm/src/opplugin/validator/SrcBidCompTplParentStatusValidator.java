/*
 * For bills whose flow template needs audit, finds an upstream node not yet audited and blocks the
 * operation, naming that node. An unaudited src_contract node is tolerated, and the bill passes.
 * The node's entity key comes from getNodeName and is passed to the metadata service only to read
 * the display name shown in the message.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scm.src.common.util.SrcBidCompTplUtil;

/**
 * @Description 项目 审核校验电子招标流程
 */
public class SrcBidCompTplParentStatusValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            if (SrcBidCompTplUtil.isNeedAudit(data)) {
                DynamicObject unHandledNode = SrcBidCompTplUtil.getUnHandledParentNode(data);
                if (null != unHandledNode) {
                    // The key must name an existing entity, since getDataEntityType below resolves
                    // it to read the display name.
                    String nodeEntityKey = getNodeName(unHandledNode);
                    // 上游未审核节点为合同节点时忽略校验
                    if ("src_contract".equals(nodeEntityKey)) {
                        continue;
                    }
                    MainEntityType type = MetadataServiceHelper.getDataEntityType(nodeEntityKey);
                    addErrorMessage(dataEntity, String.format(
                            ResManager.loadKDString("存在未审核的上游‘%1$s’节点，无法操作。", "SrcBidCompTplParentStatusValidator_0",
                                    "scm-src-opplugin", new Object[0]),
                            type.getDisplayName()));
                    // One message a bill; the remaining bills are still checked.
                    continue;
                }
            }
        }
    }

    private String getNodeName(DynamicObject handledNode) {
        String nodeKey;
        // A node row from a sub-entry holds its entity key in subbizobject; any other row uses
        // bizobject.
        if (handledNode.getDataEntityType() instanceof SubEntryType) {
            nodeKey = handledNode.getString("subbizobject");
        } else {
            nodeKey = handledNode.getString("bizobject");
        }
        return nodeKey;
    }
}
