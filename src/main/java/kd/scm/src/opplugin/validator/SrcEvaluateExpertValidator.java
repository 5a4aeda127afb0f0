/*
 * Fails submission of an evaluation bill when its entryentity rows are missing or empty, or when
 * any row has no supplier reference. The message text is collected in one builder and set together
 * with the failed flag.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 考评提交时校验：
 * 检查分录中的专家是否空；
 * 
 */
public class SrcEvaluateExpertValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        StringBuilder sb = new StringBuilder();

        DynamicObject billObj = context.getBillObj();

        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");

        if (rows == null || rows.size() == 0) {
            sb.append(ResManager.loadKDString("待考评专家分录为空，请先选择。",
                    "SrcEvaluateExpertValidator_0", "scm-src-opplugin", new Object[0]));
        } else {
            // A row whose supplier.id reads 0 counts as unset. One such row is enough, and the
            // message is added once however many rows match.
            if (rows.stream().anyMatch(e -> e.getLong("supplier.id") == 0L)) {
                sb.append(ResManager.loadKDString("待考评专家的专家编码为空，请先选择。",
                        "SrcEvaluateExpertValidator_1", "scm-src-opplugin", new Object[0]));
            }
        }

        if (sb.length() > 0) {
            context.setMessage(sb.toString());
            context.setSucced(false);
        }
    }
}
