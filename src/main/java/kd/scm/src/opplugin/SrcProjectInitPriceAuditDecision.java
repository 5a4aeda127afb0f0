/*
 * Handles a project extension step: on audit it audits the project's current src_decision node, on
 * unaudit it unaudits the src_contract node before the src_decision node, and any other operation
 * key does nothing.
 */
package kd.scm.src.opplugin;

import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 审核时审核决标节点，反审核时反审核合同和决标节点。
 * 
 *
 */

public class SrcProjectInitPriceAuditDecision implements IExtPluginHandler{

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		if("audit".equals(context.getOperationKey())) {
			
			PdsCommonUtils.auditCurrentNode(context.getProjectId(), context.getProjectObj(), "src_decision");
			
		}else if("unaudit".equals(context.getOperationKey())) {
			
			PdsCommonUtils.unAuditCurrentNode(context.getProjectId(), context.getProjectObj(), "src_contract");
			PdsCommonUtils.unAuditCurrentNode(context.getProjectId(), context.getProjectObj(), "src_decision");
		}
	}
}
