/*
 * When the decision bill is audited, every tnd_inviteletter letter of the project that is still in
 * confirmation status "A" and of the invite letter type is set to the decided status with today's
 * confirmation date. The bill's own id is used as the project id.
 */
package kd.scm.src.opplugin.audithandle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pds.common.enums.PdsLettersTypeEnum;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 *决定通知单审核时，更新未确认的邀请函的确认状态
 */
public class SrcDecisionAuditOpInviteLetter implements IExtPluginHandler {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        long projectId = context.getBillObj().getLong("id");
        //更新入围函
        updateInviteLetter("tnd_inviteletter", projectId);

    }

    public void updateInviteLetter(String entityName, long projectId) {
        //更新入围函的确认状态
        QFilter qfilter = new QFilter("project", "=", projectId);
        // Only unconfirmed letters in status "A" are changed, so letters already confirmed keep
        // their status and date.
        qfilter.and("cfmstatus", "=", "A");
        qfilter.and("supletterstype", "=", PdsLettersTypeEnum.INVITE.getVal());
        // Only the two fields that are updated are loaded.
        DynamicObject[] inviteObjs = BusinessDataServiceHelper.load(entityName, "cfmstatus,cfmdate", qfilter.toArray());
        // With no matching letters, nothing is saved.
        if (inviteObjs.length == 0) {
			return;
		}
        for (DynamicObject inviteObj : inviteObjs) {
            inviteObj.set("cfmstatus", ProjectStatusEnums.DECIDED.getValue());
            inviteObj.set("cfmdate", TimeServiceHelper.now());
        }
        PdsCommonUtils.saveDynamicObjects(inviteObjs);
    }
}
