/*
 * Checks that the expert count is greater than the number of scores dropped, which is minvalue
 * plus maxvalue read from extension parameters with a default of 0. For example, with min 1 and
 * max 1, an expertcount of 2 fails because 2 >= 2, while 3 passes. When both parameters are 0,
 * nothing is checked.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

public class SrcSchemeExpertcountValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;
   
    @Override
    public void validate(SrcValidatorData context) {
        DynamicObject billObj = context.getBillObj();
        int expertcount = billObj.getInt("expertcount");
        // The parameter is turned into a string and parsed, so non-integer text throws
        // NumberFormatException.
        int minValueNum=Integer.parseInt(ExtParameterUtils.getExtParameterValueByObj(billObj,"minvalue",0).toString());
        int maxValueNum=Integer.parseInt(ExtParameterUtils.getExtParameterValueByObj(billObj,"maxvalue",0).toString());
        if (minValueNum+maxValueNum>0&&(minValueNum+maxValueNum)>=expertcount){
            // %1$s receives expertcount and %2$s the dropped-score total.
            String message = String.format(
                    ResManager.loadKDString("评委最低人数要求(%1$s)应大于去掉最高分和去掉最低分的人数(%2$s)。",
                            "SrcSchemeExpertcountValidator_0", "scm-src-opplugin"),
                    expertcount,(minValueNum+maxValueNum));
            context.setSucced(false);
            context.setMessage(message);
        }
    }

}
