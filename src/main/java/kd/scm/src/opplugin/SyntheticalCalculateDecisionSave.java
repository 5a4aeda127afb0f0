/*
 * Runs two calculations in order for the bill in an extension-plugin context: SrcRatioFacade
 * first, then SrcTotalFacade, each given a false flag. It returns without calculating when the
 * entity id is null, the project id is zero, or the source type and flow don't match this handler.
 */
package kd.scm.src.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.calc.SrcGlobalCalcContext;
import kd.scm.src.common.calc.ratio.SrcRatioFacade;
import kd.scm.src.common.calc.total.SrcTotalFacade;

/**
 * 调用计算接口的扩展插件
 */
public class SyntheticalCalculateDecisionSave implements IExtPluginHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		if (context.getEntityId() == null || context.getProjectId() == 0L) {
			return;
		}
		if (!ExtFilterUtils.isMatchSourceTypeAndSourceFlow(context, this.getClass().getName(),
				context.getPluginNumber())) {
			return;
		}
		DynamicObject billObj = context.getBillObj();
		String entityId = billObj.getDataEntityType().getName();
		// The entity name and project id are read again from the bill object, not taken from the
		// context values checked above.
		long projectId = PdsCommonUtils.object2Long(billObj.getPkValue());
		// Both facade calls get this same context instance, and the ratio step runs before the
		// total step.
		SrcGlobalCalcContext gcontext = new SrcGlobalCalcContext();
		SrcRatioFacade.getInstance().calculate(entityId, projectId, gcontext, Boolean.FALSE); // 比例计算
		SrcTotalFacade.getInstance().calculate(entityId, projectId, gcontext, Boolean.FALSE); // 汇总
	}

}
