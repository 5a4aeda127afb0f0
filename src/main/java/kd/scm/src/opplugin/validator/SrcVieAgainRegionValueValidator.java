/*
 * Checks that both bid range bounds of each entry row, viefrom and vieto, are greater than zero.
 * Each failing bound adds its own message with the 1-based row number and the column title
 * PdsVieHelper gives for the project's bid pattern and tax type, so one row can add two messages.
 * Any message marks the result failed.
 */
package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.pds.common.vie.PdsVieHelper;

/**
 * 竞价区间值校验：起始值和截止值必须大于0
 *
 */
public class SrcVieAgainRegionValueValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        DynamicObject billObj = context.getBillObj();
        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(rows)) {
            return;
        }
        String viePattern = null;
        String taxType = null;
        // If reading the project fields throws, the titles fall back to pattern "1" and tax type
        // "2" so the messages can still be built.
        try {
            //竞价形态
            viePattern = billObj.getString("project.viepattern");
            //含税方式
            taxType = billObj.getString("project.taxtype");
        } catch (Exception e) {
            viePattern = "1";
            taxType = "2";
        }
        Map<String, String> viePatternTitleMap = PdsVieHelper.getViePatternTitle(viePattern, taxType);
        int i = 1;
        StringBuilder sb = new StringBuilder();
        for (DynamicObject row : rows) {
            // Zero fails too, since compareTo returns 0 for a bound of 0. The two checks are
            // independent, so row 2 with both bounds at 0 adds two messages, both numbered 2.
            if (row.getBigDecimal("viefrom").compareTo(BigDecimal.ZERO) <= 0) {
                sb.append(String.format(ResManager.loadKDString(
                        "第%1$s行, %2$s 必须大于0。",
                        "SrcVieAgainRegionValueValidator_2",
                        "scm-src-opplugin"), i, viePatternTitleMap.get("viefrom")));
            }
            if (row.getBigDecimal("vieto").compareTo(BigDecimal.ZERO) <= 0) {
                sb.append(String.format(ResManager.loadKDString(
                        "第%1$s行, %2$s 必须大于0。",
                        "SrcVieAgainRegionValueValidator_3",
                        "scm-src-opplugin"), i, viePatternTitleMap.get("vieto")));
            }
            // The counter advances for every row, so messages carry the row's 1-based position.
            i++;
        }
        if (StringUtils.isNotBlank(sb.toString())) {
            context.setSucced(false);
            context.setMessage(sb.toString());
        }
    }


}
