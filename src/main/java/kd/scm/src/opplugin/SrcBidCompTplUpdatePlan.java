/*
 * Extension handler that writes plan progress for a bill and the documents upstream of it. process
 * calls updateSourcePlan and turns any exception into a failed context that carries the message.
 * updateSourcePlan records the bill's own node first. For src_project bills only, it then records
 * the source demand and the first matching purchase application on the demand's rows. Nodes are
 * marked finished only when the operation key is "audit".
 */
package kd.scm.src.opplugin;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.PdsBizNodeEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsSourcePlanUtils;

/**
 * <p>
 * 招标组件维护-寻源计划申请节点全局分录修改
 * </p>
 * 
 */
public class SrcBidCompTplUpdatePlan implements IExtPluginHandler {
	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		try {
			// 更新寻源计划
			updateSourcePlan(context);
		}
		catch (Exception e) {
			context.setSucced(false);
			context.setMessage(e.getMessage());
		}
	}

	/**
	 * <p>更新寻源计划表</p>
	 * 
	 */
	public void updateSourcePlan(ExtPluginContext context) {

		// 更新本单据的计划
		long projectId = SrmCommonUtil.getPkValue(context.getBillObj());
		String entityName = context.getBillObj().getDataEntityType().getName();
		// The node runs from the bill's creation time to the moment this code runs.
		Date beginDate = context.getBillObj().getDate("createtime");
		Date endDate = TimeServiceHelper.now(); // 结束时间取当前时间

		boolean isFinished = "audit".equals(context.getOperationKey());
		// The entity name serves as the plan node id, and the bill itself is passed as the linked
		// bill.
		PdsSourcePlanUtils.updatePlan(projectId, entityName, beginDate, endDate, isFinished, projectId, entityName, null);

		// 更新需求计划
		updateDemandPlan(context, projectId, entityName, isFinished);
	}

	/**
	 * <p>更新需求计划</p>
	 * 
	 */
	public void updateDemandPlan(ExtPluginContext context, long projectId, String entityName, boolean isFinished) {
		// 不是寻源项目的单据，无需更新需求计划
		if (!"src_project".equals(entityName)) {
			return;
		}
		long demandId = context.getBillObj().getLong("source.id");
		// A demand id of 0 means no source demand is linked, so the demand and application plans
		// stay untouched.
		if (demandId == 0) {
			return;
		}
		DynamicObject demandObj = BusinessDataServiceHelper.loadSingle(demandId, "src_demand");
		PdsSourcePlanUtils.updatePlan(projectId, PdsBizNodeEnums.DEMAND.getId(), demandObj.getDate("createtime"), demandObj.getDate("auditdate"), isFinished,
				demandId, "src_demand", null);

		// 更新申请计划
		updateApplyPlan(context, projectId, demandObj, isFinished);
	}

	/**
	 * <p>更新 申请计划</p>
	 * 
	 */
	public void updateApplyPlan(ExtPluginContext context, long projectId, DynamicObject demandObj, boolean isFinished) {
		DynamicObjectCollection rows = demandObj.getDynamicObjectCollection("entryentity");

		// 如果找到就退出
		for (DynamicObject row : rows) {
			// A row counts only if it has a positive srcbillid and belongs to this project.
			// reqsource11 then picks which entity to load: "1" loads src_apply and "2" loads
			// pm_purapplybill. Any other value moves on to the next row.
			long billId = row.getLong("srcbillid");
			if (billId > 0) {
				if (row.getLong("projectid.id") == projectId) {
					if ("1".equals(row.getString("reqsource11"))) {
						// 自建采购申请单
						DynamicObject billObj = BusinessDataServiceHelper.loadSingle(billId, "src_apply", "createtime,auditdate");
						PdsSourcePlanUtils.updatePlan(projectId, PdsBizNodeEnums.SRCAPPLY.getId(), billObj.getDate("createtime"), billObj.getDate("auditdate"),
								isFinished, billId, "src_apply", null);
						return;
					}
					else if ("2".equals(row.getString("reqsource11"))) {
						// 分布式采购申请单
						DynamicObject billObj = BusinessDataServiceHelper.loadSingle(billId, "pm_purapplybill", "createtime,auditdate");
						PdsSourcePlanUtils.updatePlan(projectId, PdsBizNodeEnums.SRCAPPLY.getId(), billObj.getDate("createtime"), billObj.getDate("auditdate"),
								isFinished, billId, "pm_purapplybill", null);
						return;
					}
				}
			}
		}
		// Reached when no row matched, and the application plan is left unchanged.
		return;
	}

}
