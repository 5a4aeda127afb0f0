/*
 * Checks that every row of entryentity has scorefrom strictly below scoreto. It collects one
 * numbered line per bad row and fails the context through getUnSuccedResult if any line was
 * produced.
 */
package kd.scm.src.opplugin.validator;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * @Description 评分规则分值范围
 */
public class SrcGradeScoreRangeValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        DynamicObject billObj = context.getBillObj();
        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
        if (rows.size() == 0) {
            return;
        }
        int index = 0;
        StringBuilder message = new StringBuilder();
        for (DynamicObject row : rows) {
            // Each row is checked on its own, and index keeps the zero-based position that is used
            // for the row number in the message.
            message.append(verifyRange(row, "scorefrom", "scoreto", index));
            index++;
        }
        if (StringUtils.isNotBlank(message.toString())) {
            this.getUnSuccedResult(context, message.toString());
        }

    }

    private StringBuilder verifyRange(DynamicObject row, String scoreFromField, String scoreFromTo,
                                      int index) {
        StringBuilder sb = new StringBuilder();
        // A result of zero or more rejects equal bounds too, so from 60 to 60 fails; compareTo
        // ignores scale.
        if (row.getBigDecimal(scoreFromField).compareTo(row.getBigDecimal(scoreFromTo)) >= 0) {
            sb.append(MessageFormat.format(ResManager.loadKDString("行{0}：“考评得分从”应小于“考评得分至”。",
                    "SrcGradeScoreRangeValidator_0", "scm-src-opplugin"), index + 1));
            sb.append('\n');
        }
        return sb;
    }

}
