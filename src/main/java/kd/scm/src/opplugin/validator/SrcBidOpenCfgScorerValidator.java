/*
 * Requires a scorer or aptitude reviewer on every entry row of a bid-opening or evaluation
 * configuration. The check is skipped when the relevant scoring or aptitude type is "2". Aptitude
 * bills read that type from the project's aptitudetype, the evaluate config reads the project's
 * scoretype, and other bills read their own scoretype. An empty entry list fails with one message.
 * Otherwise, each row with an empty scorer collection adds a numbered line, and the combined text
 * is reported once.
 */
package kd.scm.src.opplugin.validator;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description : 寻源采购项目-开标设置(包含评分设置)、采购项目-开标过程处理（包含评分设置）评委／资审人员必填
 */
public class SrcBidOpenCfgScorerValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        DynamicObject billObj = context.getBillObj();
        // A missing bill produces no failure.
        if (null == billObj) {
            return;
        }
        // 评分方式或资审方式为"2"时，无需校验评分设置
        if (billObj.getDataEntityType().getName().equals("src_aptitudeconfig")
                || billObj.getDataEntityType().getName().equals("src_aptitudeconfig2")) {
            if ("2".equals(billObj.getString("projectf7.aptitudetype"))) {
                return;
            }
        } else if (billObj.getDataEntityType().getName().equals("src_evaluateconfig")) { // 专家开标设置
            if ("2".equals(billObj.getString("projectf7.scoretype"))) {
                return;
            }
        } else {
            if (("2".equals(billObj.getString("scoretype")))) {
                return;
            }
        }
        // The skip checks above run first, so a bill whose type is "2" passes even with no entry
        // rows.
        DynamicObjectCollection rows = context.getBillObj().getDynamicObjectCollection("entryentity");
        if (rows == null || rows.size() == 0) {
            getUnSuccedResult(context, ResManager.loadKDString("评分设置分录不能为空。",
                    "SrcBidOpenCfgScorerValidator_5", "scm-src-opplugin", new Object[0]));
            return;
        }
        // 资审设置-->项目资审, 资审专家
        String scorer = ResManager.loadKDString("资审人员",
                "SrcBidOpenCfgScorerValidator_2", "scm-src-opplugin", new Object[0]);
        // The role word in the message depends on the business object. Bid-opening and evaluate
        // configs say judge, and every other object keeps the aptitude reviewer wording.
        if (Objects.equals(context.getBizObject(), "src_bidopen_config")
                || Objects.equals(context.getBizObject(), "src_evaluateconfig")) { // 开标过程处理／专家开标设置
            scorer = ResManager.loadKDString("评委",
                    "SrcBidOpenCfgScorerValidator_1", "scm-src-opplugin", new Object[0]);
        }
        StringBuilder message = new StringBuilder();
        // The counter is 1-based and goes up for every row, including rows that have scorers, so
        // the numbers match row positions. For example, an empty scorer set on the third row
        // reports row 3.
        int index = 1;
        for (final DynamicObject row : rows) {
            DynamicObjectCollection scorers = row.getDynamicObjectCollection("scorer");
            if (CollectionUtils.isEmpty(scorers)) {
                // A newline goes in only before the second and later messages, so the text never
                // starts with a blank line.
                if (message.length() > 0) {
                    message.append("\n");
                    message.append(String.format(ResManager.loadKDString("第%1$s行的%2$s不能为空。",
                            "SrcBidOpenCfgScorerValidator_3", "scm-src-opplugin",
                            new Object[0]), index, scorer));
                } else {
                    message.append(String.format(ResManager.loadKDString("第%1$s行的%2$s不能为空。",
                            "SrcBidOpenCfgScorerValidator_3", "scm-src-opplugin",
                            new Object[0]), index, scorer));
                }
            }

            index++;
        }
        // Non-blank text means at least one row failed, and it is reported once with all rows
        // listed.
        if (StringUtils.isNotBlank(message.toString())) {
            getUnSuccedResult(context, message.toString());
        }
    }
}
