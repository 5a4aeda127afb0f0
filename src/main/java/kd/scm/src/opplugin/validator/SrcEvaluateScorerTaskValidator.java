/*
 * Checks an evaluation project before submit in two stages. First, if a config row for the project
 * has a scheme, an evaluation task must exist. Then, unless scoretype is 2, no evaluation analysis
 * row may still be unscored. Both stages can report failure through getUnSuccedResult, and the
 * task check runs whatever the scoretype.
 */
package kd.scm.src.opplugin.validator;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.SrmScoreStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 寻源项目提交校验
 * 
 */
public class SrcEvaluateScorerTaskValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {

        String scoretype = context.getBillObj().getString("scoretype");
        long projectId = SrmCommonUtil.getPkValue(context.getBillObj());

        // 设置了考评方案时，校验考评任务已下达
        QFilter cfgFilter = new QFilter("billid", "=", projectId);
        cfgFilter.and("scheme", ">", 0);
        // The scheme > 0 condition limits the check to config rows that reference a scheme. With
        // no such row, the task check is skipped entirely.
        if (QueryServiceHelper.exists("src_evaluateconfigf7", cfgFilter.toArray())) {
            QFilter taskFilter = new QFilter("project", "=", projectId);
            if (!QueryServiceHelper.exists("src_evaluatetask", taskFilter.toArray())) {
                getUnSuccedResult(context,
                        ResManager.loadKDString("考评任务未下达，请先下达并评分后再提交。",
                        "SrcEvaluateScorerTaskValidator_0",
                        "scm-src-opplugin", new Object[0]));
            }
        }

        // This return comes after the task check, so a scoretype of 2 still needs a task but skips
        // the pending-scorer query.
        if ("2".equals(scoretype)) {
            // 手工评分，不用验证
            return;
        }

        QFilter qFilter = getQFilter(context);
        qFilter.and("scored", "=", "0");

        DynamicObjectCollection rows = QueryServiceHelper.query("src_evaluateanalyse", "scorer.name", qFilter.toArray());
        if (rows.size() > 0) {
            // Names are collected into a set, so a scorer with several pending rows appears once
            // in the comma-joined list.
            Set<String> scorerSet = rows.stream().map(e -> e.getString("scorer.name")).collect(Collectors.toSet());
            getUnSuccedResult(context,
                    String.format(ResManager.loadKDString("评委“%1$s”正在评分中，请稍后提交。",
                    "SrcEvaluateScorerTaskValidator_1",
                    "scm-src-opplugin", new Object[0]), String.join(", ", scorerSet)));
        }
    }

    /**
     * Selects analysis rows of this project whose owning bill's bizstatus is neither
     * SrmScoreStatusEnum.SCORED nor E. validate then narrows this to rows with scored = 0.
     */
    private QFilter getQFilter(SrcValidatorData context) {
        QFilter qFilter = new QFilter("project.id", "=", SrmCommonUtil.getPkValue(context.getBillObj()));
        qFilter.and("billid.bizstatus", "!=", SrmScoreStatusEnum.SCORED.getValue());
        qFilter.and("billid.bizstatus", "!=", "E");
        return qFilter;
    }

}
