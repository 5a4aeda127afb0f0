/*
 * Runs after the audit transaction of sourcing projects and, for the input-price, direct-purchase,
 * internal-sale and net-purchase source types, recalculates the project's purchase list lines and
 * then hands the project to an extension plugin chosen by source type. Each entity is reloaded in
 * full as a project, its source type number is read, and matching projects go through
 * syntheticalCalculate first and auditDecision second. For input-price projects every purchase
 * list line is forced to an opened, won, fully allocated state, its local price and amount are
 * recalculated and saved, and the comparison is recalculated. For the other three types the
 * comparison is recalculated only when some line is not yet opened.
 */
package kd.scm.src.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.enums.ResultStatusEnums;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.calc.SrcCalcContext;
import kd.scm.src.common.calc.SrcCalcHelper;
import kd.scm.src.common.calc.SrcCalcLocalAmount;
import kd.scm.src.common.calc.SrcGlobalCalcContext;

public class SrcProjectInitPriceAuditOp extends AbstractOperationServicePlugIn {

	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Adds sourcetype to the fields loaded with the operation's entities; the loop below still
		// reloads the whole project.
		e.getFieldKeys().add("sourcetype");
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs evt) {
		DynamicObject[] billObjs = evt.getDataEntities();

		for (DynamicObject billObj : billObjs) {
			// Reloads the full project by the entity's primary key, because the operation's
			// entities carry only the prepared fields.
			DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(SrmCommonUtil.getPkValue(billObj),
					"src_project");
			String sourceType = projectObj.getString("sourcetype.number");// 采购源类型

			// Comparing from the enum side keeps a null source type from throwing; any other type
			// gets neither calculation nor extension dispatch.
			if (SourceTypeEnums.INPUT_PRICE.getValue().equals(sourceType)
					|| SourceTypeEnums.DIRECT_PUR.getValue().equals(sourceType)
					|| SourceTypeEnums.INTERNAL_SALE.getValue().equals(sourceType)
					|| SourceTypeEnums.NET_PUR.getValue().equals(sourceType)) {
				// Calculation runs before the extension dispatch, so for each project the purchase
				// list lines are already saved when auditDecision is called.
				syntheticalCalculate(projectObj, sourceType);
				auditDecision(projectObj, evt.getOperationKey(), sourceType);
			}
		}

	}

	/**
	 * Builds a context in which the bill and the project are the same object and id, then runs the
	 * extension registered under "src_project_audit_" joined with the source type number.
	 */
	public void auditDecision(DynamicObject projectObj, String operationKey, String sourceType) {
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
	 * The source type is non-null here because the caller only passes the four matched types.
	 */
	private void syntheticalCalculate(DynamicObject projectObj, String sourceType) {

		if (sourceType.equals(SourceTypeEnums.INPUT_PRICE.getValue())) {
			updatePurlistStatus(projectObj);
		} else if ((sourceType.equals(SourceTypeEnums.DIRECT_PUR.getValue())
				|| sourceType.equals(SourceTypeEnums.NET_PUR.getValue())
				|| sourceType.equals(SourceTypeEnums.INTERNAL_SALE.getValue())) && isNeedCalculate(projectObj)) {
			SrcCalcHelper.syntheticalCalculate("src_compare", SrmCommonUtil.getPkValue(projectObj));
		}

	}

	/**
	 * True when at least one purchase list line of the project has an entry status other than
	 * opened; for three lines that are all opened it returns false and the comparison
	 * recalculation is skipped.
	 */
	private boolean isNeedCalculate(DynamicObject projectObj) {
		QFilter qFilter = new QFilter("project", "=", SrmCommonUtil.getPkValue(projectObj));
		qFilter.and("entrystatus", "!=", ProjectStatusEnums.OPENED.getValue());
		if (QueryServiceHelper.exists("src_purlistf7", qFilter.toArray())) {
			return true;
		}
		return false;
	}

	private void updatePurlistStatus(DynamicObject projectObj) {
		long projectId = SrmCommonUtil.getPkValue(projectObj);
		QFilter qFilters = new QFilter("project", "=", projectId);
		String selectFields = DynamicObjectUtil.getSelectfields("src_purlistf7", true);
		DynamicObject[] purlistObjs = BusinessDataServiceHelper.load("src_purlistf7", selectFields,
				qFilters.toArray());
		// A project with no purchase list lines returns here, with nothing saved and no comparison
		// recalculation.
		if (null == purlistObjs || purlistObjs.length == 0) {
			return;
		}
		for (DynamicObject purlistObj : purlistObjs) {
			purlistObj.set("entrystatus", ProjectStatusEnums.OPENED.getValue());
			purlistObj.set("sysresult", ResultStatusEnums.WIN.getValue());
			purlistObj.set("result", ResultStatusEnums.WIN.getValue());
			// A 100 percent order ratio gives each line its whole quantity, and the confirmed
			// quantity is copied from the line's quantity.
			purlistObj.set("orderratio", 100); // 拆单比率100%
			purlistObj.set("cfmqty", purlistObj.get("qty"));
		}
		// The lines are attached to the calculation context before the calculator runs, so local
		// price and amount are computed on the modified in-memory lines.
		SrcCalcContext context = SrcCalcHelper.createContext("src_project", projectId, new SrcGlobalCalcContext(),
				true);
		context.setPurlistObjs(purlistObjs);
		SrcCalcLocalAmount calc = new SrcCalcLocalAmount();
		calc.calcLocalPriceAndAmount(context);
		// Saving comes after the local amount calculation so the computed amounts are stored
		// before the comparison recalculation runs.
		PdsCommonUtils.saveDynamicObjects(purlistObjs);
		SrcCalcHelper.syntheticalCalculate("src_compare", projectId);
	}
}
