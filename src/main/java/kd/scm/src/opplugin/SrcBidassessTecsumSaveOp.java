/*
 * After a bid-assessment save commits, the entered score on each entry row is copied onto its
 * score task, and the package status is then recomputed. afterExecuteOperationTransaction drives
 * both steps. getScoreTask fills a task-id-to-score map and a set of bill ids from the saved
 * bills, skipping bills whose scoretype is "1". setScoreTask loads those tasks, marks them scored
 * and saves them. The bill ids then go to SrcScoreUtil.setPackageStatus.
 */
package kd.scm.src.opplugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.SrmScoreStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.src.common.util.SrcScoreUtil;

/**
 * 更新项目评分任务的汇总得分
 *
 */
public class SrcBidassessTecsumSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // getScoreTask reads scoretype, so it must be loaded even if the operation does not list
        // it.
        e.getFieldKeys().add("scoretype");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();
        Map<String, BigDecimal> scoreMap = new HashMap<>();
        Set<Long> projectIds = new HashSet<>();
        // 获取分录中的评分数据
        getScoreTask(objs, scoreMap, projectIds);
        // Tasks are saved before setPackageStatus runs, which the comment below says depends on
        // scoring completion.
        setScoreTask(scoreMap);

        // 根据评分完成情况设置标包状态
        SrcScoreUtil.setPackageStatus(projectIds);
    }

    /**
     * 获取评分任务的录入得分和项目id
     * @param objs datas
     * @param scoreMap scoreMaps
     * @param projectIds projectIds
     */
    private void getScoreTask(DynamicObject[] objs, Map<String, BigDecimal> scoreMap, Set<Long> projectIds) {
        for (DynamicObject obj : objs) {
            // Bills with scoretype "1" add no task scores and no id, so their packages are not
            // passed on for a status update.
            if (obj.getString("scoretype").equals("1")) {
                continue;
            }
            projectIds.add(SrmCommonUtil.getPkValue(obj));
            DynamicObjectCollection rows = obj.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : rows) {
                // A task id that appears on several rows keeps the score of the last row read.
                scoreMap.put(row.getString("scoretask.id"), row.getBigDecimal("inputscore"));
            }
        }
    }

    /**
     * 设置评分任务的汇总得分
     * @param scoreMap
     */
    private void setScoreTask(Map<String, BigDecimal> scoreMap) {
        // Nothing to update, for example when every bill had scoretype "1" or no entry rows, so no
        // query is made.
        if (scoreMap == null || scoreMap.size() == 0) {
            return;
        }
        Set<Long> idSet = new HashSet<>(scoreMap.size());
        for (Map.Entry<String, BigDecimal> scoreMapEntry : scoreMap.entrySet()) {
            idSet.add(Long.valueOf(scoreMapEntry.getKey()));
        }
        QFilter qFilter = new QFilter("id", "in", idSet);
        // Only the four fields set below are loaded, and save writes them back.
        DynamicObject[] scoreObjs = BusinessDataServiceHelper.load(
                "src_scoretaskf7",
                "sumscore,finishdate,inputscore,bizstatus",
                new QFilter[] {qFilter});

        if (scoreObjs == null || scoreObjs.length == 0) {
            return;
        }
        // 设置汇总得分
        for (DynamicObject scoreObj : scoreObjs) {
            // The map key is the task id as a string, so the primary key is turned to a string to
            // match it; the same lookup gives inputscore.
            scoreObj.set("sumscore", scoreMap.get(scoreObj.getPkValue().toString()));
            scoreObj.set("finishdate", TimeServiceHelper.now());
            scoreObj.set("bizstatus", SrmScoreStatusEnum.SCORED.getValue());
            scoreObj.set("inputscore", scoreMap.get(scoreObj.getPkValue().toString()));
        }
        SaveServiceHelper.save(scoreObjs);
    }
}
