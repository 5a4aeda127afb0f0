/*
 * Checks that each entry row of a bid range has a start value (viefrom) below its end value
 * (vieto), collecting one message per offending row, numbered from 1. Column titles in the message
 * come from PdsVieHelper for the project's bid pattern and tax type. Rows where either bound is
 * zero or less are not compared here.
 */
package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;
import java.text.MessageFormat;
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
 * 竞价区间校验：起始值必须小于截止值
 *
 */
public class SrcVieAgainRegionValidator implements ISrcValidator {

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
            // Equal bounds also fail: viefrom 10 and vieto 10 give compareTo 0, which is >= 0.
            if (row.getBigDecimal("viefrom").compareTo(BigDecimal.ZERO) > 0
                    && row.getBigDecimal("vieto").compareTo(BigDecimal.ZERO) > 0
                    && row.getBigDecimal("viefrom").compareTo(row.getBigDecimal("vieto")) >= 0) {
                sb.append(MessageFormat.format(ResManager.loadKDString("第{0}行, {1}必须小于{2}。", "SrcVieAgainRegionValidator_1", "scm-src-opplugin", new Object[0]), i,
                        viePatternTitleMap.get("viefrom"),
                        viePatternTitleMap.get("vieto")));
            }
            // The counter advances for every row, flagged or not, so it stays equal to the row's
            // 1-based position.
            i++;
        }
        if (StringUtils.isNotBlank(sb.toString())) {
            // Any collected text is handed to the interface's getUnSuccedResult together with the
            // context.
            ISrcValidator.super.getUnSuccedResult(context, sb.toString());
        }
    }


}
