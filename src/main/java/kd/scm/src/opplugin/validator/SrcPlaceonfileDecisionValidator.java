/*
 * Allows archiving only when the project, filtered by its own id, appears among the decision
 * projects or among the terminated projects; otherwise it sets a failure message. The decision
 * lookup runs first, so a decided project passes without the termination query.
 */
package kd.scm.src.opplugin.validator;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.PdsProjectIdUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 校验项目是否结束，以及是否是定标项目
 */
public class SrcPlaceonfileDecisionValidator implements ISrcValidator {
	
	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData context) {
        QFilter qfilter = new QFilter("id", "=", SrmCommonUtil.getPkValue(context.getBillObj()));
        Set<Long> decisionIds = PdsProjectIdUtils.getDecisionProjectIds(qfilter);
        if(!decisionIds.isEmpty()) {
            // 定标项目
            return;
        }
        
        // 校验是否结束
        Set<Long> terminatedIds = PdsProjectIdUtils.getTerminatedProjectIds(qfilter);
        if(null != terminatedIds && terminatedIds.size() > 0) {
            return;
        }
        
        // Reached only when both lookups return nothing for this project id.
        context.setMessage(ResManager.loadKDString("该项目未定标 或 未终止/未废标，不允许归档。", "SrcPlaceonfileDecisionValidator_0", "scm-src-opplugin", new Object[0]));
        context.setSucced(false);
	}

}
