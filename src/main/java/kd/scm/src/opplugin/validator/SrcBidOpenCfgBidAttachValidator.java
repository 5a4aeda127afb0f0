/*
 * Rejects an evaluation setting whose score type is "2" when any entry row has no bidattach
 * attachment. It collects one localized message per missing row and fails the context once with
 * the combined text.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 评标设置：当评分类型为线下评标时，每行的评标方案(线下)必须上传。
 */
public class SrcBidOpenCfgBidAttachValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        DynamicObject billObj = context.getBillObj();
        String scoretype = billObj.getString("scoretype");
        // A null score type or any other value skips the check entirely, so rows are never
        // inspected.
        if (null == scoretype || !"2".equals(scoretype)) {// 非线下评标时，不验证
            return;
        }
        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
        if (null == rows || rows.size() == 0) {
            return;
        }
        StringBuilder message = new StringBuilder();
        // Row numbers in messages are 1-based, so the third row (i = 2) is reported as row 3.
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            DynamicObjectCollection bidattach = row.getDynamicObjectCollection("bidattach");
            if (bidattach == null || bidattach.size() == 0) {
                message.append(String.format(
                        ResManager.loadKDString("评标设置：第%s行未上传评标方案(线下)。", "SrcBidOpenCfgBidAttachValidator_3", "scm-src-opplugin", new Object[0]), i + 1));
            }
        }
        // Any appended message marks failure; when every row has an attachment the context is left
        // untouched.
        if (message.length() > 0) {
            context.setSucced(false);
            context.setMessage(message.toString());
        }
        return;
    }
}
