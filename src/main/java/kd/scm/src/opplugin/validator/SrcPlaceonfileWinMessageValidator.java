/*
 * Requires a sent win message before a project that was not terminated can be archived. A
 * terminated project, found by filtering on its own id, passes at once. Otherwise the win-message
 * lookup must return at least one id, or the validation fails with a message.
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
 * 校验项目是否已终止，若未终止，则必须有已发的中标通知
 *
 */
public class SrcPlaceonfileWinMessageValidator  implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        long projectId = SrmCommonUtil.getPkValue(context.getBillObj());
        // 校验是否终止
        QFilter qfilter = new QFilter("id", "=", projectId);
        Set<Long> terminatedIds = PdsProjectIdUtils.getTerminatedProjectIds(qfilter);
        if(null != terminatedIds && terminatedIds.size() > 0) {
            return;
        }
        
        // The win-message lookup reaches the project through the project field, not through
        // srcbillid as the win-notice and failed-bid notice checks do.
        QFilter projectFilter  = new QFilter("project", "=", projectId);
        Set<Long> winMessageIds = PdsProjectIdUtils.getWinMessageProjectIds(projectFilter);
        if(null == winMessageIds || winMessageIds.size() == 0) {
            context.setMessage(ResManager.loadKDString("该项目未发中标通知，不允许归档。", "SrcPlaceonfileWinMessageValidator_0", "scm-src-opplugin", new Object[0]));
            context.setSucced(false);
        }
    }

}
