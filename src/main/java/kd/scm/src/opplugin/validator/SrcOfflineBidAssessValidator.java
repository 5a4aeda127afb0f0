/*
 * validate delegates to verifyBidAssess, which fails a bill only when all of these hold: the
 * project's score type is "2", scoring is not manual, the bill's templates include
 * "src_bidassess_quick", assessment rows exist for the bill, and none of those rows has a
 * "sumscore" above 0. Each early return lets the bill pass. verifyBidAssess is protected, so a
 * subclass can reuse or replace it.
 */
package kd.scm.src.opplugin.validator;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 线下评标得分录入校验
 */
public class SrcOfflineBidAssessValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        verifyBidAssess(context);
    }

    /**
     * 方法描述： 评分方式为2且非手工评分、启用快速评标模板时，校验已录入评标得分
     *
     */
    protected void verifyBidAssess(SrcValidatorData context) {
        // 评分方式
        String scoretype = PdsCommonUtils.object2String(context.getBillObj().getString("projectf7.scoretype"), "2");
        // 是否手工评分
        boolean ismanualscore = context.getBillObj().getBoolean("projectf7.ismanualscore");
        // A missing score type is given the default "2" by object2String, so it is treated as the
        // score type that is checked.
        if (!"2".equals(scoretype) || ismanualscore) {
            return;
        }
        // 启用评标模板
        List<String> compKeys = TemplateUtil.getCompKeyList(context.getBillObj());
        if (!compKeys.contains("src_bidassess_quick")) {
            return;
        }
        // 供应商评分细项行是否含总分
        QFilter qfilter = new QFilter("billid", "=", SrmCommonUtil.getPkValue(context.getBillObj()));
        // A bill with no assessment rows at all passes, so only bills with rows that are all
        // unscored are stopped.
        if (!QueryServiceHelper.exists("src_bidassess_biz", qfilter.toArray())) {
            return;
        }
        // and() changes the same filter object, so the plain existence check above must run before
        // this condition is added.
        qfilter.and("sumscore", ">", 0);
        if (QueryServiceHelper.exists("src_bidassess_biz", qfilter.toArray())) {
            return;
        }
        context.setMessage(ResManager.loadKDString("线下评标，请录入指标占比和评标得分，再进行综合计算。", "SrcOfflineBidAssessValidator_1", "scm-src-opplugin", new Object[0]));
        context.setSucced(false);
    }

}
