/*
 * validate has an empty body, so this validator never changes the context's result.
 */
package kd.scm.src.opplugin.validator;

import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

public class SrcPackageValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData validatorData) {
    }
}
