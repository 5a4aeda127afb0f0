/*
 * Guards project submission against two conditions, checked in order: the project has ended, or an
 * upstream flow node is still unaudited. An ended project gets only the termination message,
 * because the loop moves on to the next bill. Otherwise the unaudited parent node's entity key is
 * read, from subbizobject for sub-entry rows and bizobject otherwise. That key is resolved through
 * metadata so the message can name the node. Unlike the audit-time check, this upstream check runs
 * without asking whether the template needs audit, and no node type is exempt.
 */
package kd.scm.src.opplugin.validator;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scm.src.common.enums.SrcBizStatusEnum;
import kd.scm.src.common.util.SrcBidCompTplUtil;

/**
 * @Description 电子招标-项目:流程模板提交校验器
 */
public class SrcBidCompTplSubmitValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            if (Objects.equals(SrcBizStatusEnum.ENDED.getVal(), data.getString("bizstatus"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("项目已终止，不允许提交。", "SrcBidCompTplSubmitValidator_0",
                        "scm-src-opplugin", new Object[0]));
                continue;
            }
            // 是否存在未审核父级节点
            DynamicObject unHandledNode = SrcBidCompTplUtil.getUnHandledParentNode(data);
            if (null != unHandledNode) {
                String nodeKey = null;
                if (unHandledNode.getDataEntityType() instanceof SubEntryType) {
                    nodeKey = unHandledNode.getString("subbizobject");
                } else {
                    nodeKey = unHandledNode.getString("bizobject");
                }
                MainEntityType type = MetadataServiceHelper.getDataEntityType(nodeKey);
                addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("请先审核上游‘%1$s’节点，否则无法提交。", "SrcBidCompTplSubmitValidator_1",
                                "scm-src-opplugin", new Object[0]),
                        type.getDisplayName()));
            }
        }
    }
}
