/*
 * Stops a fee bill from being unaudited once suppliers have taken part. It checks for a supplier
 * quote first, then for a supplier tender. The first match supplies the message, and the context
 * is marked failed only if a message was produced.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.util.SrcQuoteUtil;
import kd.scm.src.common.util.SrcTenderUtil;

/**
 * @description 收费单反审核时校验是否有供应商进行报价/投标
 */
public class SrcPayManageUnAuditValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData validatorData) {
        StringBuilder verifyMessage = new StringBuilder();
        DynamicObject billObj = validatorData.getBillObj();
        if (SrcQuoteUtil.isSupplierQuoted(billObj)) {
            verifyMessage.append(ResManager.loadKDString("已存在供应商报价，不允许反审核收费单。", "SrcPayManageUnAuditValidator_0", "scm-src-opplugin", new Object[0]));
        } else if (SrcTenderUtil.isSupplierTendered(billObj)) {
            verifyMessage.append(ResManager.loadKDString("已存在供应商投标，不允许反审核收费单。", "SrcPayManageUnAuditValidator_1", "scm-src-opplugin", new Object[0]));
        }
        if (verifyMessage.length() > 0) {
            validatorData.setMessage(verifyMessage.toString());
            validatorData.setSucced(false);
        }
    }

}
