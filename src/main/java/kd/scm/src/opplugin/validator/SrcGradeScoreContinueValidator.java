/*
 * Checks that consecutive score bands in entryentity join without a gap, meaning each row's
 * scoreto must equal the previous row's scorefrom. validate walks the rows from the second one on.
 * verifyRange returns one message line for each break, and any text at all fails the context.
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
 * @Description 评分规则分值连续性
 */
public class SrcGradeScoreContinueValidator implements ISrcValidator {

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
            // The first row has no predecessor to compare with.
            if (index > 0) {
                message.append(verifyRange(row, rows.get(index - 1), "scorefrom", "scoreto", index));
            }
            index++;
        }
        if (StringUtils.isNotBlank(message.toString())) {
            context.setSucced(false);
            context.setMessage(message.toString());
        }

    }

    /**
     * Compares with compareTo, so 80 and 80.00 count as equal. For example, a previous scorefrom
     * of 80 with this scoreto of 80 passes, while 79 adds a line; the zero-based index is shown
     * plus one.
     */
    private StringBuilder verifyRange(DynamicObject row, DynamicObject preRow,
                                      String scoreFromField, String scoreFromTo, int index) {
        StringBuilder sb = new StringBuilder();
        if (row.getBigDecimal(scoreFromTo).compareTo(preRow.getBigDecimal(scoreFromField)) != 0) {
            sb.append(MessageFormat.format(ResManager.loadKDString(
                    "行{0}：本行的“考评得分至” 应等于 上一行的“考评得分从”。",
                    "SrcGradeScoreContinueValidator_2", "scm-src-opplugin"),
                    index + 1));
            sb.append('\n');
        }
        return sb;
    }

}
