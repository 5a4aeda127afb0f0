/*
 * Blocks opening the qualification-review bid while the bill's aptitudedate still lies in the
 * future, and reports the deadline formatted as yyyy-MM-dd HH:mm:ss. A bill without that date
 * passes unchecked.
 */
package kd.scm.src.opplugin.aptitude;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * Description: 检查资审截止时间
 */
public class SrcAptitudeDateValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        Date aptitudedate = context.getBillObj().getDate("aptitudedate");
        if (null == aptitudedate) {
            return;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The after comparison is strict, so a deadline exactly equal to the server time from
        // TimeServiceHelper.now passes, while one a minute ahead fails.
        if (aptitudedate.after(TimeServiceHelper.now())) {
            context.setMessage(String.format(
                    ResManager.loadKDString("资审截止时间(%1$s)未到，请勿开资审标。", "SrcAptitudeDateValidator_0",
                            "scm-src-opplugin", new Object[0]),
                    sdf.format(aptitudedate)));
            context.setSucced(false);
        }
    }

}
