/*
 * Reverses the audit step of a bid component maintenance bill after the unaudit transaction
 * commits. It follows the audit operation's path: reload the bills by primary key, and, when the
 * first bill is an extension object, load the project rows that share their ids. Then each bill
 * that has not ended gets bizstatus back to processing and an updated current flow entry node. A
 * bill that needs audit also has every child node reset to not started, its current node
 * recomputed and copied to the project, and the source plan extension run with the key "unaudit".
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
import kd.scm.src.opplugin.validator.SrcBidCompTplUnAuditValidator;

/**
 * <p>招标组件维护-撤销</p>
 *
 */
public class SrcBidCompTplUnAuditOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("currentnodename");
		e.getFieldKeys().add("currentnode");
		e.getFieldKeys().add("source");
		// sourcetype and auditdate are requested in addition to the keys the audit operation
		// prepares.
		e.getFieldKeys().add("sourcetype");
		e.getFieldKeys().add("createtime");
		e.getFieldKeys().add("auditdate");
		e.getFieldKeys().add("bizstatus");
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
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new SrcBidCompTplUnAuditValidator());
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		DynamicObject[] objs = e.getDataEntities();
		if (objs.length == 0) {
			return;
		}

		// Decided from the first bill and applied to the whole batch, as in the audit operation.
		boolean isExtObj = SrcBidCompTplUtil.isExtObj(objs[0]);
		Object[] pkVals = new Object[objs.length];
		for (int i = 0; i < objs.length; i++) {
			pkVals[i] = objs[i].getPkValue();
		}
		objs = BusinessDataServiceHelper.load(pkVals, objs[0].getDynamicObjectType());
		DynamicObject[] projectObjs = null;
		Map<Long, DynamicObject> projectIdMap = new HashMap<>(pkVals.length);
		if (isExtObj) {
			// A bill without a project of the same id gets no project sync.
			QFilter filter = new QFilter("id", "in", pkVals);
			projectObjs = BusinessDataServiceHelper.load("src_project",
					"id,currentnode,currentnodename",
					filter.toArray());
			for (DynamicObject projectObj : projectObjs) {
				projectIdMap.put(projectObj.getLong("id"), projectObj);
			}
		}

		objs = BusinessDataServiceHelper.load(pkVals, objs[0].getDynamicObjectType());
		for (DynamicObject obj : objs) {
			boolean isEnded = SrcProjectUtil.isEnded(obj);
			if (!isEnded) {
				obj.set("bizstatus", SrcBizStatusEnum.PROCESSING.getVal());

				// 更新节点状态
				SrcBidCompTplUtil.updateCurrFlowEntryNode(obj, e.getOperationKey());

				// 更新所有的子节点
				if (SrcBidCompTplUtil.isNeedAudit(obj)) {
					// The audit operation only opens the next node, but this step resets every
					// child node to NOTSTART before updateCurrentNode runs.
					SrcBidCompTplUtil.updateAllChildrenNodes(obj, SrcBizStatusEnum.NOTSTART.getVal());
					// 更新当前节点
					SrcBidCompTplUtil.updateCurrentNode(obj);

					DynamicObject projectObj = projectIdMap.get(obj.getLong("id"));
					if (null != projectObj) {
						updateProjectByExt(obj, projectObj);
					}

					// 寻源计划管理
					updateSourcePlan(obj);
				}
			}
		}
		// Project rows exist, and are saved, only for extension bills.
		SaveServiceHelper.save(objs);
		if (null != projectObjs) {
			SaveServiceHelper.save(projectObjs);
		}
	}

	
	/**
	 * <p>
	 * 同步更新项目的当前节点
	 * 
	 */
	public void updateProjectByExt(DynamicObject extObj, DynamicObject projectObj) {
		projectObj.set("currentnode", extObj.get("currentnode"));
		projectObj.set("currentnodename", extObj.get("currentnodename"));
	}
	
	/**
	 * <p>寻源计划节点更新功能扩展</p>
	 * 
	 */
	public void updateSourcePlan(DynamicObject billObj) {
		ExtPluginContext context=new ExtPluginContext();
		context.setBillObj(billObj);
		// Any key other than "audit" makes SrcBidCompTplUpdatePlan pass isFinished as false, so
		// the plan nodes are written as not finished.
		context.setOperationKey("unaudit");
		ExtPluginFactory.executeExtplugin(SrcBidCompTplUpdatePlan.class.getSimpleName(), context, false);
	}
}
