/*
 * Passes the bill and the current operation to PdsOpenControlFacade.openControlValidate, with null
 * for its other three arguments. If the returned context reports failure, its message text goes to
 * the inherited getUnSuccedResult.
 */
package kd.scm.src.opplugin.validator;

import kd.scm.pds.common.opencontrol.PdsOpenControlContext;
import kd.scm.pds.common.opencontrol.PdsOpenControlFacade;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 开闭标参数控制校验
 */
public class SrcOpenControlValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        PdsOpenControlContext result = PdsOpenControlFacade.openControlValidate(context.getBillObj(), context.getOperation(), null, null, null);
        if (!result.isSucced()) {
            this.getUnSuccedResult(context, result.getMessage().toString());
        }
    }
}
