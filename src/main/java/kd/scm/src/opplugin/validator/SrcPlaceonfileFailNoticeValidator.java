/*
 * Requires a published failed-bid notice before a terminated project can be archived. A project
 * that is not terminated passes at once. For a terminated one, the notice lookup matches srcbillid
 * against the project id, and a null or empty result fails the validation with a message.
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
 * 若已执行终止流程，则必须有已发的流标公告
 *
 */
public class SrcPlaceonfileFailNoticeValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        long projectId = SrmCommonUtil.getPkValue(context.getBillObj());
        QFilter qfilter = new QFilter("id", "=", projectId);
        Set<Long> terminatedIds = PdsProjectIdUtils.getTerminatedProjectIds(qfilter);
        if(null == terminatedIds || terminatedIds.size() == 0) {
            return;
        }
        
        // Unlike the termination lookup, which filters on the project's id, this filter matches
        // srcbillid against the project id.
        QFilter projectFilter = new QFilter("srcbillid", "=", projectId);
        Set<Long> failNoticeIds = PdsProjectIdUtils.getFailNoticeProjectIds(projectFilter);
        if(null == failNoticeIds || failNoticeIds.size() == 0) {
            context.setMessage(ResManager.loadKDString("该项目未发流标公告，不允许归档。", "SrcPlaceonfileFailNoticeValidator_0", "scm-src-opplugin", new Object[0]));
            context.setSucced(false);
        }
    }

}
