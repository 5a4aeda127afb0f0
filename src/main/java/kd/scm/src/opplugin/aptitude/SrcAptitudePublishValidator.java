/*
 * Rejects opening the qualification-review bid when the project requires supplier qualification
 * replies but no src_aptitudetask record is linked to it. The check runs only when
 * SrcAptitudeUtils.isSupplierReplyAptitude is true for the bill; otherwise the validator leaves
 * the context untouched.
 */
package kd.scm.src.opplugin.aptitude;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.util.SrcAptitudeUtils;

/**
 * Description: 检查是否有资质审查
 */
public class SrcAptitudePublishValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        if (!SrcAptitudeUtils.isSupplierReplyAptitude(context.getBillObj())) {
            return;
        }

        // The bill's own primary key is matched against the task's project field, so the bill here
        // is treated as the project itself.
        QFilter qfilter = new QFilter("project", "=", SrmCommonUtil.getPkValue(context.getBillObj()));
        //若还未发布项目资审，提示，请先发布后，再开资审标；
        if (!QueryServiceHelper.exists("src_aptitudetask", qfilter.toArray())) {
            context.setMessage(
                    ResManager.loadKDString("本项目需要资审协同，但未发布资审审查，请先发布后，再开资审标。",
                            "SrcAptitudePublishValidator_0", "scm-src-opplugin", new Object[0]));
            context.setSucced(false);
        }
    }
}
