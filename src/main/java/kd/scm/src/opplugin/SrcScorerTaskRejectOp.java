/*
 * Resets a sourcing project's scoring to the unscored state when the scoring plan is rejected.
 * Three helpers load the project's scoring results, scoring tasks and bid-opening packages, change
 * their status fields in memory, and append them to caller-owned lists. A fourth helper does the
 * same for the plan bill taken from the context. Nothing is written until process has filled all
 * four lists, and then each list is saved in turn. Nothing happens when the context has no entity
 * id or the project id is 0.
 */
package kd.scm.src.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.SrmScoreStatusEnum;
import kd.scm.pds.common.enums.ProcessStatusEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 评标计划驳回
 *
 */
public class SrcScorerTaskRejectOp implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {

        // Guard: without an entity id, or with project id 0, nothing is loaded, changed or saved.
        if (context.getEntityId() == null || context.getProjectId() == 0) {
            return;
        }

        // Each list is filled by exactly one update method below and saved as its own batch; 8 is
        // only the initial capacity.
        List<DynamicObject> scorerList = new ArrayList<DynamicObject>(8);
        List<DynamicObject> taskList = new ArrayList<DynamicObject>(8);
        List<DynamicObject> packageList = new ArrayList<DynamicObject>(8);
        List<DynamicObject> scorertaskList = new ArrayList<DynamicObject>(8);

        // 更新评标结果
        this.updateScorerStatus(context.getProjectId(), scorerList);
        // 更新评标任务
        this.updateScoreTaskStatus(context.getProjectId(), taskList);
        // 更新开标包的技术评审状态
        this.updatePackageStatus(context.getProjectId(), packageList);
        // 更新评标计划
        this.updateScorerTaskStatus(context.getBillObj(), scorertaskList);

        // 保存所有动态对象，更新数据库中数据
        PdsCommonUtils.saveDynamicObjects(scorerList);
        // Saves run in the same order as the updates; if one save throws, the lists after it are
        // not saved.
        PdsCommonUtils.saveDynamicObjects(taskList);
        PdsCommonUtils.saveDynamicObjects(packageList);
        PdsCommonUtils.saveDynamicObjects(scorertaskList);
    }

    /**
     * 评标结果置为未评标
     *
     * @param projectId
     * @param scorerList
     */
    private void updateScorerStatus(long projectId, List<DynamicObject> scorerList) {
        // Only results already flagged scored = 1 are loaded; rows whose index base type is 4 or
        // 7, or whose parent bill has bizstatus E, are left as they are.
        QFilter qfilters = new QFilter("project", "=", projectId).and("scored", "=", "1");
        qfilters.and("index.indextype.basetype", "!=", "4");
        qfilters.and("index.indextype.basetype", "!=", "7");
        qfilters.and("billid.bizstatus", "!=", "E");
        String selectFields = "scored,invalid";
        // Only the two fields reset below are selected, so the loaded objects carry just scored
        // and invalid besides their keys.
        DynamicObject[] scorerObjs = BusinessDataServiceHelper.load("src_scoreanalyse", selectFields,
                qfilters.toArray());
        // A null or empty result leaves scorerList empty, and the later save gets an empty list.
        if (null == scorerObjs || (null != scorerObjs && scorerObjs.length == 0)) {
            return;
        }

        for (DynamicObject scorerObj : scorerObjs) {
            // 置为未被评标
            scorerObj.set("scored", "0");
            // 置为结果未无效
            scorerObj.set("invalid", "0");
            scorerList.add(scorerObj);
        }
    }

    /**
     * 评标任务置位待评标
     *
     * @param projectId
     * @param taskList
     */
    private void updateScoreTaskStatus(long projectId, List<DynamicObject> taskList) {
        // Uses the same exclusions as the results (base type 4 or 7, status E), but on the task's
        // own fields; there is no scored filter, so every other task of the project is reset.
        QFilter qfilters = new QFilter("project", "=", projectId);
        qfilters.and("indextype.basetype", "!=", "4");
        qfilters.and("indextype.basetype", "!=", "7");
        qfilters.and("bizstatus", "!=", "E");
        String selectFields = "id,bizstatus,sumscore,sumscore,finishdate";
        DynamicObject[] taskObjs = BusinessDataServiceHelper.load("src_scoretaskf7", selectFields,
                qfilters.toArray());
        if (taskObjs == null || (null != taskObjs && taskObjs.length == 0)) {
            return;
        }
        for (DynamicObject taskObj : taskObjs) {
            // 置为待评标
            taskObj.set("bizstatus", SrmScoreStatusEnum.TOBESCORE.getValue());
            // The total score becomes zero rather than null, and the finish date is cleared so the
            // task no longer shows a completion time.
            taskObj.set("sumscore", BigDecimal.ZERO);
            taskObj.set("finishdate", null);
            taskList.add(taskObj);
        }
    }

    /**
     * 开标包置为未技术评审
     *
     * @param projectId
     * @param packageList
     */
    private void updatePackageStatus(long projectId, List<DynamicObject> packageList) {
        // Packages are matched on billid equal to the project id, and only those already flagged
        // as technically assessed are reset.
        QFilter qfilters = new QFilter("billid", "=", projectId).and("istecassess", "=", "1");
        String selectFields = "istecassess,tecassessdate";
        DynamicObject[] packageObjs = BusinessDataServiceHelper.load("src_bidopenpackage", selectFields,
                qfilters.toArray());
        if (packageObjs == null || (null != packageObjs && packageObjs.length == 0)) {
            return;
        }
        for (DynamicObject packageObj : packageObjs) {
            packageObj.set("istecassess", "0");
            packageObj.set("tecassessdate", null);
            packageList.add(packageObj);
        }
    }

    /**
     * The plan bill from the context is changed in place rather than reloaded, and it is saved
     * together with the other lists in process.
     */
    private void updateScorerTaskStatus(DynamicObject scorerTaskObj, List<DynamicObject> scorertaskList) {
        // 单据状态为保存
        scorerTaskObj.set("billstatus", BillStatusEnum.SAVE.getVal());
        // 评标状态为未开始
        scorerTaskObj.set("scorestatus", ProcessStatusEnums.NOTSTARTED.getValue());
        scorertaskList.add(scorerTaskObj);
    }

}
