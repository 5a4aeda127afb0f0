/*
 * Requires a note on every row of the invitation supplier entry that is not marked as invited, and
 * reports all such rows in one message.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 邀请供应商校验未邀请的供应商备注是否已填写
 *
 */
public class SrcInviteUnInviteNoteValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        DynamicObject billObj = context.getBillObj();
        StringBuilder errorInfo = new StringBuilder();
        DynamicObjectCollection InviteEntry = billObj.getDynamicObjectCollection("entrysupplier");
        if (null == InviteEntry || 0 == InviteEntry.size()) {
            return;
        }

        // Row numbers start at 1 and advance for every row, invited or not, so they match the row
        // positions in the entry.
        int index = 1;
        for (DynamicObject inviteObj : InviteEntry) {
            Boolean isinvite = inviteObj.getBoolean("isinvite");
            String note = inviteObj.getString("note");
            if (!isinvite && note.equals("")) {
                errorInfo.append(index).append('、');
            }
            index++;
        }
        if (errorInfo.length() != 0) {
            // The trailing '、' is removed, so rows 2 and 5 lacking notes yield the list "2、5" in
            // the message.
            errorInfo = new StringBuilder(String.format(
                    ResManager.loadKDString("选择供应商分录：%1$s行未邀请供应商的备注未填写。",
                            "SrcInviteUnInviteNoteValidator_0", "scm-src-opplugin"),
                    errorInfo.substring(0, errorInfo.length() - 1)));
            context.setMessage(errorInfo.toString());
            context.setSucced(false);
        }
    }
}
