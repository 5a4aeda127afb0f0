/*
 * Completes the current node of a bid component maintenance bill after its audit transaction
 * commits. It first requests the header and flow entry fields that the util calls read, and
 * registers two validators. It then reloads the bills, marks each bill that has not ended as
 * handled and updates its current flow entry node. For bills that need audit, it also opens the
 * next node as processing, recomputes the current node, copies that node onto the project record
 * sharing the bill's id, and runs the source plan extension. Bills and projects are saved once,
 * after the loop.
 */
package kd.scm.src.opplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.src.common.enums.SrcBizStatusEnum;
import kd.scm.src.common.util.SrcBidCompTplUtil;
import kd.scm.src.common.util.SrcProjectUtil;
import kd.scm.src.opplugin.validator.SrcBidCompTplAuditValidator;
import kd.scm.src.opplugin.validator.SrcBidCompTplParentStatusValidator;

/**
 * <p>招标组件维护-提交</p>
 *
 */
public class SrcBidCompTplAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These keys are loaded into the operation's entities and cover the header node fields and
        // both flow entries; the SrcBidCompTplUtil calls below read them.
        e.getFieldKeys().add("currentnodename");
        e.getFieldKeys().add("currentnode");
        e.getFieldKeys().add("source");
        e.getFieldKeys().add("bizstatus");
        e.getFieldKeys().add("createtime");
        e.getFieldKeys().add("entrymainflow.biznode");
        e.getFieldKeys().add("entrymainflow.bizobject");
        e.getFieldKeys().add("entrymainflow.extobject");
        e.getFieldKeys().add("entrymainflow.isflowchart");
        e.getFieldKeys().add("entrymainflow.flowbillstatus");
        e.getFieldKeys().add("entrymainflow.flowbizstatus");
        e.getFieldKeys().add("entrymainflow.nodename");
        e.getFieldKeys().add("entrysubflow.subbiznode");
        e.getFieldKeys().add("entrysubflow.subisaudit");
        e.getFieldKeys().add("entrysubflow.subbizobject");
        e.getFieldKeys().add("entrysubflow.subextobject");
        e.getFieldKeys().add("entrysubflow.subisflowchart");
        e.getFieldKeys().add("entrysubflow.subflowbillstatus");
        e.getFieldKeys().add("entrysubflow.subflowbizstatus");
        e.getFieldKeys().add("entrysubflow.subnodename");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();
        if (objs.length == 0) {
            return;
        }

        // Only the first bill decides whether this is an extension object, and the answer applies
        // to the whole batch.
        boolean isExtObj = SrcBidCompTplUtil.isExtObj(objs[0]);
        Object[] pkVals = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            pkVals[i] = objs[i].getPkValue();
        }
        // Reloads the bills by primary key and type; the loop and the final save work on these
        // copies, not on the operation's entities.
        objs = BusinessDataServiceHelper.load(pkVals, objs[0].getDynamicObjectType());
        DynamicObject[] projectObjs = null;
        Map<Long, DynamicObject> projectIdMap = new HashMap<>(pkVals.length);
        if (isExtObj) {
            // Projects are matched by the bill ids themselves, so only a project whose id equals
            // an extension bill's id is synced.
            QFilter filter = new QFilter("id", "in", pkVals);
            projectObjs = BusinessDataServiceHelper.load("src_project",
                    "id,currentnode,currentnodename",
                    filter.toArray());
            for (DynamicObject projectObj : projectObjs) {
                projectIdMap.put(projectObj.getLong("id"), projectObj);
            }
        }

        for (DynamicObject obj : objs) {
            // Ended bills are left unchanged but are still included in the save below.
            boolean isEnded = SrcProjectUtil.isEnded(obj);
            if (!isEnded) {
                obj.set("bizstatus", SrcBizStatusEnum.HANDLED.getVal());

                // 更新节点状态
                SrcBidCompTplUtil.updateCurrFlowEntryNode(obj, e.getOperationKey());

                // Without isNeedAudit, only bizstatus and the current entry node change.
                if (SrcBidCompTplUtil.isNeedAudit(obj)) {
                    // 更新下一节点
                    SrcBidCompTplUtil.updateNextNode(obj, SrcBizStatusEnum.PROCESSING.getVal());

                    SrcBidCompTplUtil.updateCurrentNode(obj);

                    // projectIdMap stays empty unless isExtObj held, so this lookup gives null for
                    // other bills.
                    DynamicObject projectObj = projectIdMap.get(obj.getLong("id"));
                    if (null != projectObj) {
                        updateProjectByExt(obj, projectObj);
                    }
                    // 寻源计划管理
                    updateSourcePlan(obj);
                }
            }
        }

        // Every loaded project row is saved, including one whose bill was ended or did not need
        // audit and so was not changed.
        SaveServiceHelper.save(objs);
        if (null != projectObjs) {
            SaveServiceHelper.save(projectObjs);
        }
    }

    /**
     * <p>同步更新项目的当前节点</p>
     *
     */
    public void updateProjectByExt(DynamicObject extObj, DynamicObject projectObj) {
        // Reads the node values that updateCurrentNode has just set on the bill, so this call must
        // come after it.
        projectObj.set("currentnode", extObj.get("currentnode"));
        projectObj.set("currentnodename", extObj.get("currentnodename"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new SrcBidCompTplAuditValidator());
        e.addValidator(new SrcBidCompTplParentStatusValidator());
    }

    /**
     * <p>寻源计划节点更新功能扩展</p>
     *
     */
    public void updateSourcePlan(DynamicObject billObj) {
        ExtPluginContext context = new ExtPluginContext();
        context.setBillObj(billObj);
        // The fixed key "audit" makes SrcBidCompTplUpdatePlan mark plan nodes finished; the
        // handler is found by that class's simple name.
        context.setOperationKey("audit");
        ExtPluginFactory.executeExtplugin(SrcBidCompTplUpdatePlan.class.getSimpleName(), context, false);
    }
}
