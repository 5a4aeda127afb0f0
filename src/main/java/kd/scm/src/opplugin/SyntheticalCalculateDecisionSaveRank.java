/*
 * Calls SrcDecisionCalculateOp's before-transaction step directly on the context's bill, outside a
 * normal operation call. It returns early when the entity id is null, the project id is zero, or
 * the source type and flow don't match this handler.
 */
package kd.scm.src.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

public class SyntheticalCalculateDecisionSaveRank implements IExtPluginHandler {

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
		List<ExtendedDataEntity> rows = new ArrayList<>();
		// The args use operation key "calculate" and start with an empty list. The bill is then
		// added as the only valid extended entity, with row and data index 0, and that is what
		// SrcDecisionCalculateOp receives.
		BeforeOperationArgs beforeOperationArgs = new BeforeOperationArgs("calculate", rows);
		beforeOperationArgs.getValidExtDataEntities().add(new ExtendedDataEntity(context.getBillObj(), 0, 0));
		SrcDecisionCalculateOp decisionCalculateOp = new SrcDecisionCalculateOp();
		decisionCalculateOp.beforeExecuteOperationTransaction(beforeOperationArgs);
	}

}
