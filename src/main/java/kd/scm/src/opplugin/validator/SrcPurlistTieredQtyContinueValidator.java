/*
 * Checks that adjacent quantity tiers join exactly, meaning each tier's lower bound equals the
 * previous tier's upper bound. projectf7.tieredtype decides where the tiers are. For "2", they are
 * consecutive entry rows with the same materialnane, compared on qtyfrom and qtyto. For "3", they
 * are the subentryentity rows inside each entry, compared on tieredqtyfrom and tieredqtyto. For
 * "1", nothing is checked. verifyRange returns an empty builder when a pair passes; validate
 * appends each result and fails the context directly when any text was collected.
 */
package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;
import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 相邻单元格之间的阶梯数量连续性
 */
public class SrcPurlistTieredQtyContinueValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        DynamicObject billObj = context.getBillObj();
        // "1" is supplied as the fallback tiered type, and that value skips the whole check.
        String tieredType = PdsCommonUtils.object2String(context.getBillObj().getString("projectf7.tieredtype"), "1");
        if ("1".equals(tieredType)) {
            return;
        }
        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
        if (rows.size() == 0) {
            return;
        }
        int index = 0;
        StringBuilder message = new StringBuilder();
        String scoretype = PdsCommonUtils.object2String(context.getBillObj().getString("projectf7.scoretype"), "2");
        for (DynamicObject row : rows) {

            if ("2".equals(tieredType)) {
                // A row is compared only when its materialnane equals the previous row's, so tiers
                // of one material are checked only while they sit in consecutive rows.
                if (index > 0 && row.getString("materialnane").equals(rows.get(index - 1).getString("materialnane"))) {
                    // With scoretype "2" under a src_decision parent view, validate returns at the
                    // first same-material pair, leaves the context untouched and drops any
                    // messages gathered so far.
                    if ("2".equals(scoretype) && context.getView().getParentView() != null && "src_decision".equals(context.getView().getParentView().getModel().getDataEntityType().getName())) {
                        return;
                    }
                    message.append(verifyRange(row, rows.get(index - 1), "qtyfrom", "qtyto", index, -1));
                }
            } else if ("3".equals(tieredType)) {
                DynamicObjectCollection subRows = row.getDynamicObjectCollection("subentryentity");
                if (subRows.size() > 0) {
                    // subIndex restarts at 0 for each entry, so the first tier of an entry is
                    // never compared with the previous entry's tiers.
                    int subIndex = 0;
                    for (DynamicObject subRow : subRows) {
                        if (subIndex > 0) {
                            message.append(verifyRange(subRow, subRows.get(subIndex - 1), "tieredqtyfrom", "tieredqtyto", index, subIndex));
                        }
                        subIndex++;
                    }
                }
            }
            index++;
        }
        if (StringUtils.isNotBlank(message.toString())) {
            context.setSucced(false);
            context.setMessage(message.toString());
        }
    }

    private StringBuilder verifyRange(DynamicObject row, DynamicObject preRow, String qtyFromField, String qtyFromTo, int index, int subIndex) {

        StringBuilder sb = new StringBuilder();
        // The pair passes when both bounds are zero or below, or when they are equal: previous
        // qtyto 100 with qtyfrom 100 passes, while qtyfrom 101 or 90 fails.
        if ((row.getBigDecimal(qtyFromField).compareTo(BigDecimal.ZERO) <= 0 && preRow.getBigDecimal(qtyFromTo).compareTo(BigDecimal.ZERO) <= 0) || row.getBigDecimal(qtyFromField).compareTo(preRow.getBigDecimal(qtyFromTo)) == 0) {
            return sb;
        }
        // A subIndex of -1 marks an entry-row tier and selects the message without a tier number;
        // both numbers are shown 1-based.
        if (subIndex > 0) {
            sb.append(MessageFormat.format(ResManager.loadKDString("标的{0}-阶梯{1}：上一行的“阶梯数量至” 应等于 本行的“阶梯数量从”。",
                    "SrcPurlistTieredQtyContinueValidator_2", "scm-src-opplugin", new Object[0]), index + 1, subIndex + 1));
        } else {
            sb.append(MessageFormat.format(ResManager.loadKDString("标的{0}：上一行的“阶梯数量至”应等于本行的“阶梯数量从”。",
                    "SrcPurlistTieredQtyContinueValidator_3", "scm-src-opplugin", new Object[0]), index + 1));
        }
        sb.append('\n');
        return sb;
    }
}
