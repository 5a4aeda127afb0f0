/*
 * Decides whether a project may be unaudited by inspecting the flow template around it. Inquiry
 * projects (entity src_project with the INPUT_PRICE source type) skip all checks. For other bills
 * that need audit, an already audited downstream node blocks the operation, except a contract node
 * in a quick flow. Only when that check passes does it look up the next node, blocking if a record
 * of that node's entity with this bill's id is in submitted status. Each bill gets at most one
 * message.
 */
package kd.scm.src.opplugin.validator;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.src.common.enums.SrcProjectEnum;
import kd.scm.src.common.util.SrcBidCompTplUtil;

/**
 * @Description 反审核校验电子招标流程，询价项目除外
 */
public class SrcBidCompTplUnAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            // The source type number decides both the inquiry-project exemption and whether the
            // flow counts as quick.
            String sourceType = data.getString("sourcetype.number");
            // 询价项目不校验流程节点
            if (Objects.equals("src_project", data.getDataEntityType().getName())
                    && Objects.equals(SourceTypeEnums.INPUT_PRICE.getValue(), sourceType)) {
                continue;
            }
            if (SrcBidCompTplUtil.isNeedAudit(data)) {
                DynamicObject handledNode = SrcBidCompTplUtil.getHandledChildrenNode(data);
                if (null != handledNode) {
                    String entityKey = getNodeName(handledNode);
                    // 快速流程下的采购合同节点不用校验
                    boolean isQuickFlow = false;
                    // The INPUT_PRICE, DIRECT_PUR, INTERNAL_SALE and NET_PUR source types count as
                    // quick flows here. Example: a DIRECT_PUR project whose audited child node is
                    // src_contract gets no error at this point and falls through to the next-node
                    // check.
                    if (SourceTypeEnums.INPUT_PRICE.getValue().equals(sourceType)
                            || SourceTypeEnums.DIRECT_PUR.getValue().equals(sourceType)
                            || SourceTypeEnums.INTERNAL_SALE.getValue().equals(sourceType)
                            || SourceTypeEnums.NET_PUR.getValue().equals(sourceType)) {
                        isQuickFlow = true;
                    }
                    // 是否需要校验
                    boolean isValid = true;
                    if (isQuickFlow && "src_contract".equals(entityKey)) {
                        isValid = false;
                    }
                    if (isValid) {
                        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityKey);
                        addErrorMessage(dataEntity, String.format(
                                ResManager.loadKDString("存在审核的‘%1$s’节点，无法反审核。", "SrcBidCompTplUnAuditValidator_0",
                                        "scm-src-opplugin", new Object[0]),
                                type.getDisplayName()));
                        // Skips the next-node check of this bill only; later bills are still checked.
                        continue;
                    }
                }

                // 存在已提交的下一节点单据时不允许反审核
                DynamicObject nextNode = SrcBidCompTplUtil.getCurrNextNode(data);
                if (Objects.nonNull(nextNode)) {
                    String entityName = getNodeName(nextNode);
                    // The filter matches this bill's own primary key in the next node's entity,
                    // together with billstatus equal to SrcProjectEnum.SUBMIT's code. No matching
                    // row means the bill passes.
                    QFilter qFilter = new QFilter("id", "=", data.getPkValue());
                    qFilter.and("billstatus", "=", SrcProjectEnum.SUBMIT.getCode());
                    boolean isExist = QueryServiceHelper.exists(entityName, new QFilter[] {qFilter});
                    if (isExist) {
                        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityName);
                        addErrorMessage(dataEntity, String.format(
                                ResManager.loadKDString("存在提交的‘%1$s’节点，无法反审核。", "SrcBidCompTplUnAuditValidator_1",
                                        "scm-src-opplugin", new Object[0]),
                                type.getDisplayName()));
                    }
                }
            }
        }
    }

    /**
     * Sub-entry node rows hold the entity key in subbizobject and other rows hold it in bizobject.
     * The key must name an entity, because getDataEntityType resolves it for the message.
     */
    private String getNodeName(DynamicObject handledNode) {
        String nodeKey;
        if (handledNode.getDataEntityType() instanceof SubEntryType) {
            nodeKey = handledNode.getString("subbizobject");
        } else {
            nodeKey = handledNode.getString("bizobject");
        }
        return nodeKey;
    }
}
