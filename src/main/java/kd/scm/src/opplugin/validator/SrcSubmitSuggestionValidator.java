/*
 * Requires a review-opinion attachment before a score suggestion is submitted. With no form view,
 * it passes without checking. It passes if the view's attachment panel holds any data. Otherwise
 * it fetches the saved attachments of the src_scoresuggestion bill and passes if any of them was
 * created by the current user. Failing sets the message and also shows it as a tip on the view.
 */
package kd.scm.src.opplugin.validator;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.score.SrcScoreHelper;

/**
 * 提交评审意见清单，校验是否有评审意见附件.
 */
public class SrcSubmitSuggestionValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {

        if (null == context.getView()) {
            return;
        }

        //评审意见附件为必填项，直接判断附件控件是否有内容
        AttachmentPanel attachmentPanel = (AttachmentPanel) context.getView().getControl("attachmentpanel");
        List<Map<String, Object>> attachments = attachmentPanel.getAttachmentData();
        // Any attachment in the panel counts, whoever uploaded it. Only the saved attachments
        // below are checked against the current user.
        if (null != attachments && attachments.size() > 0) {
            return;
        } else {
            //控件无附件时，查询已保存的附件中是否有当前用户上传的
            attachments = AttachmentServiceHelper.getAttachments("src_scoresuggestion", SrcScoreHelper.getBillId(context.getView()), "attachmentpanel", false);
            if (null != attachments && attachments.size() > 0) {
                for (Map<String, Object> attachment : attachments) {
                    String creator = PdsCommonUtils.object2String(attachment.get("creator"), "");
                    // The creator is matched by user name. A missing creator becomes "" and never
                    // matches.
                    if (creator.equals(RequestContext.get().getUserName())) {
                        return;
                    }
                }
            }
        }

        String message = ResManager.loadKDString("请上传评审意见的附件。", "SrcSubmitSuggestionValidator_0", "scm-src-opplugin", new Object[] {});
        context.setSucced(false);
        context.setMessage(message);
        context.getView().showTipNotification(message);
    }
}
