/*
 * Fails submission when the result entryentity is absent or empty, or when any result row lacks a
 * grade reference. The text is assembled in a builder and set along with the failed flag only when
 * something was appended.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 考评提交时校验：
 * 检查单据上结果分录考评等级是否都获取了考评等级；
 * 
 */
public class SrcEvaluateResultValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        StringBuilder sb = new StringBuilder();

        DynamicObject billObj = context.getBillObj();
        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");

        if (rows == null || rows.size() == 0) {
            sb.append(ResManager.loadKDString("考评结果不能为空，请先下达考评任务并评分。",
                    "SrcEvaluateResultValidator_0", "scm-src-opplugin", new Object[0]));
        } else {
            // An empty collection takes the first branch, so the grade check only runs when rows
            // exist. A grade.id of 0 means no grade, and several such rows still give one message.
            if (rows.stream().anyMatch(e -> e.getLong("grade.id") == 0L)) {
                sb.append(ResManager.loadKDString("考评等级不能为空，请先评分或手工维护考评等级。",
                        "SrcEvaluateResultValidator_1", "scm-src-opplugin", new Object[0]));
            }
        }

        if (sb.length() > 0) {
            context.setMessage(sb.toString());
            context.setSucced(false);
        }
    }
}
