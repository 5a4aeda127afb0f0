/*
 * Re-grades qualification results on audit when a qualification configuration row with a pass mark
 * above zero is flagged as changed. process loads those configuration rows for the bill, then the
 * result rows and score tasks in status D that point at them, each grouped by configuration id,
 * and hands all three to updateAptitudeResult. That method marks each result and score task pass
 * or fail against the configuration's pass mark, clears the changed flag and saves all three
 * groups. It stops early when no configuration rows or no result rows are found; missing score
 * tasks alone do not stop it.
 */
package kd.scm.src.opplugin.audithandle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

public class SrcAptitudeAuditResultHandler implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        // 获取资审配置信息
        DynamicObject[] configRows = getAptitudeConfig(context);
        // No changed configuration with a pass mark above zero means there is nothing to re-grade.
        if (null == configRows || configRows.length == 0) {
            return;
        }

        // 获取资格审查结果
        Map<Long, List<DynamicObject>> resultMap = getAptitudeResult(context, configRows);
        // Without results, score tasks are not touched either, and the changed flags stay set for
        // a later audit.
        if (null == resultMap || resultMap.size() == 0) {
            return;
        }

        // 获取资格标分数汇总
        Map<Long, List<DynamicObject>>  scoreTaskMap = getScoreTaskResult(context, configRows);

        // 处理配置规则的状态变更，同步资格审查结果的标准分和资审结果
        updateAptitudeResult(configRows, resultMap,scoreTaskMap);
    }

    /**
     * 获取资格审查配置记录
     *
     * @param context 插件上下文
     * @return 配置记录
     */
    protected DynamicObject[] getAptitudeConfig(ExtPluginContext context) {
        // 资审配置
        if ("src_aptitudeaudit2".equals(context.getEntityId())) {
            // The second qualification bill uses its own configuration entity; every other entity
            // id uses src_aptitudeconfigf7.
            return this.getConfigRows(context, "src_aptitudeconfig2f7", "billid");
        }
        
        return this.getConfigRows(context, "src_aptitudeconfigf7", "billid");
    }

    /**
     * 获取资格审查结果记录
     *
     * @param context    插件上下文
     * @param configRows 配置记录
     * @return 按配置记录id分组的结果记录
     */
    protected Map<Long, List<DynamicObject>> getAptitudeResult(ExtPluginContext context, DynamicObject[] configRows) {
        // The configuration ids become the in-filter for the result query, so only results whose
        // score task points at one of these rows come back.
        Set<Long> configIds = Arrays.asList(configRows).stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        DynamicObject[] rows = null;
        if ("src_aptitudeaudit2".equals(context.getEntityId())) {
            rows = getResultRows(context, "src_aptituderesult2f7", configIds);
        }
        else {
            rows = getResultRows(context, "src_aptituderesultf7", configIds);
        }
        if (rows.length == 0) {
            return Collections.emptyMap();
        }
        // Grouping by scoretask.srcentryid gives the configuration id as key, because the query
        // limited that field to the configuration ids; updateAptitudeResult looks the groups up by
        // configuration id.
        return Arrays.asList(rows).stream().collect(Collectors.groupingBy(e -> e.getLong("scoretask.srcentryid")));
    }

    /**
     * 获取资格标评分结果记录
     *
     * @param context    插件上下文
     * @param configRows 配置记录
     * @return 按配置记录id分组的评分任务
     */
    protected Map<Long, List<DynamicObject>> getScoreTaskResult(ExtPluginContext context, DynamicObject[] configRows) {
        Set<Long> configIds = Arrays.asList(configRows).stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        DynamicObject[] rows = getScoreTaskRows(context, "src_scoretask", configIds);
        if (rows.length == 0) {
            return Collections.emptyMap();
        }
        // Keyed the same way by srcentryid; a configuration with no score task is simply absent
        // from the map.
        return Arrays.asList(rows).stream().collect(Collectors.groupingBy(e -> e.getLong("srcentryid")));
    }

    /**
     * 更新资格审查结果
     *
     * @param configRows 配置记录
     * @param resultMap  结果记录
     * @param scoreTaskMap 评分记录
     */
    protected void updateAptitudeResult(DynamicObject[] configRows, Map<Long, List<DynamicObject>> resultMap,Map<Long, List<DynamicObject>> scoreTaskMap) {
        List<DynamicObject> resultList = new ArrayList<>(16);
        List<DynamicObject> scoreTaskList = new ArrayList<>(16);
        List<DynamicObject> results;
        List<DynamicObject> scoreTasks;
        for (DynamicObject configRow : configRows) {
        	//处理规则和结果
            results = resultMap.get(configRow.getLong("id"));
            if (null != results && results.size() > 0) {
                for (DynamicObject result : results) {
                    // A result passes when its task total reaches the pass mark: with a pass mark
                    // of 60, a total of 60 gives 1 and 59.5 gives 2.
                    if (result.getBigDecimal("scoretask.sumscore").compareTo(configRow.getBigDecimal("sumscore")) >= 0) {
                        result.set("isaptitude", "1");
                    } else {
                        result.set("isaptitude", "2");
                    }
                    resultList.add(result);
                }
                
            }
            
            //处理评分任务
            scoreTasks = scoreTaskMap.get(configRow.getLong("id"));
            if (null != scoreTasks && scoreTasks.size() > 0) {
                for (DynamicObject scoreTask : scoreTasks) {
                	//更新最小基准分
                	scoreTask.set("minvalue", configRow.getBigDecimal("sumscore"));
                	if (scoreTask.getBigDecimal("sumscore").compareTo(scoreTask.getBigDecimal("minvalue")) >= 0) {
                        // Score tasks use 1 and 0 for valid and invalid, while results use 1 and 2
                        // for pass and fail.
                        scoreTask.set("isvalid", "1");
                    } else {
                        scoreTask.set("isvalid", "0");
                    }
                	scoreTaskList.add(scoreTask);
                }
                
            }
            // Clearing the flag keeps getConfigRows from loading this row on the next audit, since
            // it only loads rows flagged 1; the flag is cleared even when the row had no results
            // or tasks.
            configRow.set("ischanged", "0");
        }

        // Only re-graded rows are saved; configuration rows are saved last, after the results and
        // tasks they drove.
        PdsCommonUtils.saveDynamicObjects(resultList);
        PdsCommonUtils.saveDynamicObjects(scoreTaskList);
        PdsCommonUtils.saveDynamicObjects(configRows);
    }

    protected DynamicObject[] getConfigRows(ExtPluginContext context, String entityName, String keyField) {
        long projectId = SrmCommonUtil.getPkValue(context.getBillObj());
        // Rows are tied to the current bill through its primary key; only changed rows with a
        // positive pass mark qualify.
        QFilter qfilters = new QFilter(keyField, "=", projectId);
        qfilters.and("ischanged", "=", "1");
        qfilters.and("sumscore", ">", BigDecimal.ZERO);
        String selectFields = DynamicObjectUtil.getSelectfields(entityName, false);
        return BusinessDataServiceHelper.load(entityName, selectFields, qfilters.toArray());
    }

    protected DynamicObject[] getResultRows(ExtPluginContext context, String entityName, Set<Long> configIds) {
        long projectId = SrmCommonUtil.getPkValue(context.getBillObj());
        QFilter qfilters = new QFilter("billid", "=", projectId);
        qfilters.and("scoretask.srcentryid", "in", configIds);
        // Only results whose score task is in status D are re-graded.
        qfilters.and("scoretask.bizstatus", "=", "D");
        String selectFields = DynamicObjectUtil.getSelectfields(entityName, false);
        return BusinessDataServiceHelper.load(entityName, selectFields, qfilters.toArray());
    }
    
    protected DynamicObject[] getScoreTaskRows(ExtPluginContext context, String entityName, Set<Long> configIds) {
        long projectId = SrmCommonUtil.getPkValue(context.getBillObj());
        // Score tasks link to the bill through project rather than billid, and only status D is
        // loaded.
        QFilter qfilters = new QFilter("project", "=", projectId);
        qfilters.and("srcentryid", "in", configIds);
        qfilters.and("bizstatus", "=", "D");
        String selectFields = DynamicObjectUtil.getSelectfields(entityName, false);
        return BusinessDataServiceHelper.load(entityName, selectFields, qfilters.toArray());
    }
}
