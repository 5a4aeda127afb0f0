/*
 * Runs after the unaudit transaction of sourcing projects and, for the same four source types
 * handled on audit, undoes the audit's effects. Each entity is reloaded as a full project; its
 * purchase list lines are set back to the to-quote status and saved. The extension registered for
 * the source type is then run with the unaudit operation key. Finally the supplier decision
 * summary records whose parent id equals the project id as a string are deleted.
 */
package kd.scm.src.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.PdsCommonUtils;

public class SrcProjectInitPriceUnAuditOp extends AbstractOperationServicePlugIn {

	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Adds sourcetype to the fields loaded with the operation's entities; the loop still
		// reloads the full project by primary key.
		e.getFieldKeys().add("sourcetype");
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs evt) {
		DynamicObject[] billObjs = evt.getDataEntities();

		for (DynamicObject billObj : billObjs) {
			DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(SrmCommonUtil.getPkValue(billObj),
					"src_project");
			// 采购源类型
			String sourceType = projectObj.getString("sourcetype.number");
			// Only these four source types are reverted; projects of any other type are left
			// untouched.
			if (SourceTypeEnums.INPUT_PRICE.getValue().equals(sourceType)
					|| SourceTypeEnums.DIRECT_PUR.getValue().equals(sourceType)
					|| SourceTypeEnums.INTERNAL_SALE.getValue().equals(sourceType)
					|| SourceTypeEnums.NET_PUR.getValue().equals(sourceType)) {
				
				// Lines are reset before the extension runs and before the supplier decision
				// summaries are deleted.
				updatePurlistStatus(projectObj);
				
				unAuditDecision(projectObj, evt.getOperationKey(), sourceType);
				// 删除供应商决策单
				QFilter qfilter = new QFilter("parentid", "=", String.valueOf(SrmCommonUtil.getPkValue(projectObj)));
				// The parent id is matched as a string, so the filter value is built with
				// String.valueOf on the numeric primary key.
				DeleteServiceHelper.delete("src_decisionsum_sup", qfilter.toArray());
			}
		}

	}

	/**
	 * Uses the same "src_project_audit_" plus source type key as the audit operation; only the
	 * operation key in the context differs from the audit call.
	 */
	public void unAuditDecision(DynamicObject projectObj, String operationKey, String sourceType) {
		ExtPluginContext context = new ExtPluginContext();
		context.setOperationKey(operationKey);
		context.setBillObj(projectObj);
		context.setBillId(SrmCommonUtil.getPkValue(projectObj));
		context.setProjectObj(projectObj);
		context.setProjectId(SrmCommonUtil.getPkValue(projectObj));

		ExtPluginFactory.executeExtplugin(PdsCommonUtils.buildString("src_project_audit", "_", sourceType), context,
				false);
	}

	/**
	 * 反审核时，将项目下所有采购清单的状态恢复为待报价
	 * @param projectObj
	 */
	private void updatePurlistStatus(DynamicObject projectObj) {
		QFilter qFilters = new QFilter("project", "=", SrmCommonUtil.getPkValue(projectObj));
		// Only these three fields are loaded; entry status is the only one changed, so result and
		// bill type keep their audited values.
		String selectFields = "entrystatus, result, billtype";
		DynamicObject[] purlistObjs = BusinessDataServiceHelper.load("src_purlistf7", selectFields,
				qFilters.toArray());
		// A project without purchase list lines has nothing to reset and nothing is saved.
		if (null == purlistObjs || purlistObjs.length == 0) {
			return;
		}
		for (DynamicObject purlistObj : purlistObjs) {
			purlistObj.set("entrystatus", ProjectStatusEnums.TOQUOTE.getValue());
		}
		PdsCommonUtils.saveDynamicObjects(purlistObjs);
	}
}
