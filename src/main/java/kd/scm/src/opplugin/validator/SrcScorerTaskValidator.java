/*
 * Checks that a scoring or qualification-audit bill may be submitted, using the bill's id as the
 * project id in every query. Unless the offline-score parameter is on, the bill passes at once
 * when its scoretype or aptitudetype is "2". Otherwise, if an evaluation config with a scheme
 * exists but no score task does, submission is refused. It is also refused while any score
 * analysis row for the project is unscored, naming those scorers. Only when every check passes
 * does it run the SrcValidScorerHandler extension plugins. The bill's entity name and the
 * parallel-open flags choose the config entity and the index-type filters.
 */
package kd.scm.src.opplugin.validator;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.SrmScoreStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.extplugin.SrcValidScorerHandler;
import kd.scm.src.common.util.SrcBidAssessUtils;

/**
 * 提交评分任务，校验评委的意见是否评分完成.
 */
public class SrcScorerTaskValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    /**
     * Fields preloaded onto the bill before validate runs, since the SrcBidAssessUtils checks read
     * them from the bill object.
     */
    public Set<String> getOnPreparePropertys() {
        Set<String> propertys = new HashSet<>(8);
        propertys.add("opentype");
        propertys.add("scorers");
        propertys.add("ismanualscore");
        return propertys;
    }

    @Override
    public void validate(SrcValidatorData context) {
        long projectId = SrmCommonUtil.getPkValue(context.getBillObj());
        String entityName = context.getBillObj().getDataEntityType().getName();
        //判断是否允许线下打分
        boolean isOfflineVerify = PdsCommonUtils.object2Boolean(ExtParameterUtils.getExtParameterValueById(
                "pds_validatorconfig", context.getPluginId(), "offlineScoreTaskVerify", "0", projectId));
        // The parameter defaults to "0", so the type lookup runs unless offline scoring is
        // switched on; with it on, a type of "2" gets no early pass.
        if (!isOfflineVerify) {
            if (entityName.equals("src_aptitudeaudit") || entityName.equals("src_aptitudeaudit2")) {
                // The two aptitude-audit entities keep their type on their own record, while every
                // other entity reads it from src_scorertask by the same id.
                DynamicObject aptitudeTaskObj = QueryServiceHelper.queryOne(entityName, "aptitudetype", new QFilter[]{ new QFilter("id", "=", projectId) });
                String aptitudetype = aptitudeTaskObj.getString("aptitudetype");
                if ("2".equals(aptitudetype)) {
                    return;
                }
            } else {
                DynamicObject scorerTaskObj = QueryServiceHelper.queryOne("src_scorertask", "scoretype", new QFilter[]{new QFilter("id", "=", projectId)});
                String scoretype = scorerTaskObj.getString("scoretype");
                if ("2".equals(scoretype)) {
                    return;
                }
            }
        }
        // Score tasks are matched to the same audit kind as the bill. For src_aptitudeaudit2 the
        // filter is project = id, isaptitude2 = 1 and bizstatus != "E", and the config is looked
        // up in src_aptitudeconfig2f7.
        QFilter scoreFilter = new QFilter("project", "=", projectId);
        String cfgEntityName = "src_bidopenconfig";
        if (entityName.equals("src_aptitudeaudit")) {
            cfgEntityName = "src_aptitudeconfigf7";
            scoreFilter.and("isaptitude", "=", "1");
        } else if (entityName.equals("src_aptitudeaudit2")) {
            cfgEntityName = "src_aptitudeconfig2f7";
            scoreFilter.and("isaptitude2", "=", "1");
        } else {
            scoreFilter.and("isaptitude", "=", "0");
            scoreFilter.and("isaptitude2", "=", "0");
        }
        scoreFilter.and("bizstatus", "!=", "E");

        // Only config rows with a scheme count. The technical parallel-open check is tested first,
        // so it wins if both flags hold.
        QFilter cfgFilter = new QFilter("billid", "=", projectId);
        cfgFilter.and("scheme", ">", 0);
        if (SrcBidAssessUtils.isParallelOpenTec(context.getBillObj())) {
            cfgFilter.and("indextype.basetype", "!=", "2");
        } else if (SrcBidAssessUtils.isParallelOpenBiz(context.getBillObj())) {
            cfgFilter.and("indextype.basetype", "=", "2");
        }

        // Both conditions are needed: with no config there is nothing to issue, and with a task
        // present this check passes.
        if (QueryServiceHelper.exists(cfgEntityName, cfgFilter.toArray()) && !QueryServiceHelper.exists("src_scoretask", scoreFilter.toArray())) {
            getUnSuccedResult(
                    context,
                    ResManager.loadKDString("评标任务未下达，请先下达并评标后再提交。", "SrcScorerTaskValidator_2", "scm-src-opplugin", new Object[] {}));
            return;
        }

        // scored = 0 on top of the shared filter selects only analysis rows that are still being
        // scored.
        QFilter qFilter = getQFilter(context);
        qFilter.and("scored", "=", "0");
        DynamicObjectCollection rows = QueryServiceHelper.query("src_scoreanalyse", "scorer.name", qFilter.toArray());
        if (rows.size() > 0) {
            // Collecting into a set lists each scorer once, even if they have several unscored
            // rows.
            Set<String> scorerSet = rows.stream().map(e -> e.getString("scorer.name")).collect(Collectors.toSet());
            context.setMessage(String.format(ResManager.loadKDString("评委“ %1$s”正在评分中，请稍后提交。", "SrcScorerTaskValidator_1", "scm-src-opplugin", new Object[] {}),
                    String.join(", ", scorerSet)));
            context.setSucced(false);
            return;
        }

        // Reached only when no check above has failed and returned.
        ExtPluginContext extContext = new ExtPluginContext();
        extContext.setBillObj(context.getBillObj());
        ExtPluginFactory.executeExtplugin(SrcValidScorerHandler.class.getSimpleName(), extContext, true);
    }

    /**
     * Builds the filter on score analysis rows through their billid task, leaving out tasks that
     * are already SCORED or have status "E". Each audit kind keeps its own index base type. Any
     * other entity drops types 4 and 7, and drops type 2 too when isNeedExcludeBizIndex holds. For
     * src_bidassess the result is project.id = id, both status exclusions, and base type not 4, 7
     * or 2.
     */
    private QFilter getQFilter(SrcValidatorData context) {
        String entityName = context.getBillObj().getDataEntityType().getName();
        QFilter qFilter = new QFilter("project.id", "=", SrmCommonUtil.getPkValue(context.getBillObj()));
        qFilter.and("billid.bizstatus", "!=", SrmScoreStatusEnum.SCORED.getValue());
        qFilter.and("billid.bizstatus", "!=", "E");
        if ("src_aptitudeaudit".equals(entityName)) {
            qFilter.and("billid.indextype.basetype", "=", "4");
        } else if ("src_aptitudeaudit2".equals(entityName)) {
            qFilter.and("billid.indextype.basetype", "=", "7");
        } else {
            qFilter.and("billid.indextype.basetype", "!=", "4");
            qFilter.and("billid.indextype.basetype", "!=", "7");
            if (SrcBidAssessUtils.isNeedExcludeBizIndex(context.getBillObj())) {
                qFilter.and("billid.indextype.basetype", "!=", "2");
            }
        }
        // 技术并行开标或评标时排除商务指标，商务并行开标或比价时只取商务指标
        if (SrcBidAssessUtils.isParallelOpenTec(context.getBillObj()) || "src_bidassess".equals(entityName)) {
            qFilter.and("billid.indextype.basetype", "!=", "2");
        } else if (SrcBidAssessUtils.isParallelOpenBiz(context.getBillObj()) || "src_compare".equals(entityName)) {
            qFilter.and("billid.indextype.basetype", "=", "2");
        }
        return qFilter;
    }
}
