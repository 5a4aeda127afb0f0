/*
 * Blocks auditing of any project whose bizstatus equals SrcBizStatusEnum.ENDED's value, adding one
 * error to each such bill. Every bill in the batch is checked, and the others are unaffected.
 */
package kd.scm.src.opplugin.validator;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.src.common.enums.SrcBizStatusEnum;

/**
 * @Description 电子招标-项目:流程模板审核校验器
 */
public class SrcBidCompTplAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            // Objects.equals tolerates a null bizstatus; such a bill simply passes.
            if (Objects.equals(SrcBizStatusEnum.ENDED.getVal(), data.getString("bizstatus"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("项目已终止，不允许审核。", "SrcBidCompTplAuditValidator_0",
                        "scm-src-opplugin", new Object[0]));
            }
        }
    }
}
