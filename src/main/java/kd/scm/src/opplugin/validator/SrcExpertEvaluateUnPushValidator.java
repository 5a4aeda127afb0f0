/*
 * Blocks revoking an evaluation while any scorer has already scored the project by hand, and lists
 * those scorers' names in the message. Bills with scoretype 2 skip the query. Rows marked as
 * auto-scored are filtered out, so they never block the revoke.
 */
package kd.scm.src.opplugin.validator;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 考评专家撤销校验
 * 
 */
public class SrcExpertEvaluateUnPushValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        String scoretype = context.getBillObj().getString("scoretype");
        if ("2".equals(scoretype)) {
            // 线下评分，不需要校验
            return;
        }

        QFilter scoreFilter = new QFilter("project", "=", SrmCommonUtil.getPkValue(context.getBillObj()));
        scoreFilter.and("scored", "=", "1");
        // 如果是自动评分，不需要校验
        scoreFilter.and("isautoscore", "=", "0");

        DynamicObjectCollection rows = QueryServiceHelper.query("src_evaluateanalyse", "scorer.name",
                scoreFilter.toArray());
        // Any matching row fails the revoke. Names are gathered in a set, so a scorer with several
        // scored rows appears once in the comma-joined list.
        if (rows.size() > 0) {
            Set<String> scorerSet = rows.stream().map(e -> e.getString("scorer.name")).collect(Collectors.toSet());
            context.setMessage(String.format(ResManager.loadKDString("这些评委“%1$s”已评分，不允许撤销。",
                    "SrcExpertEvaluateUnPushValidator_0", "scm-src-opplugin", new Object[0]),
                    String.join(", ", scorerSet)));
            context.setSucced(false);
            return;
        }
    }

}
