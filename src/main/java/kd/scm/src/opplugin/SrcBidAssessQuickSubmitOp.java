/*
 * Operation plugin for the bid assessment quick submit that only adds
 * SrcBidAssessQuickSubmitValidator to the operation's validators.
 */
package kd.scm.src.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.scm.src.opplugin.validator.SrcBidAssessQuickSubmitValidator;

/**
 * 评标快速提交操作。
 */

public class SrcBidAssessQuickSubmitOp extends AbstractOperationServicePlugIn {


    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {

        e.addValidator(new SrcBidAssessQuickSubmitValidator());
    }



}
