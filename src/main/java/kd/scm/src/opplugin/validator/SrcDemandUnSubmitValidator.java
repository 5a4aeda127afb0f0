/*
 * Fails revoke-submit or un-audit of a sourcing demand bill while any src_project record sourced
 * from it has a bizstatus other than D or E. The message text is chosen by operation key. It only
 * sets the message and the failed flag, and passing bills are left untouched.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 寻源需求单撤销提交校验器
 */
public class SrcDemandUnSubmitValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData validatorData) {
        // 检查来源于该寻源立项的寻源项目状态
        // 查询有非终止状态的寻源项目
        QFilter qfilter = new QFilter("source", "=", SrmCommonUtil.getPkValue(validatorData.getBillObj()));
        qfilter.and("bizstatus", "not in",
                PdsCommonUtils.buildSet(new String[]{"D", "E"}));
        if (QueryServiceHelper.exists("src_project", qfilter.toArray())) {
            String opKey = validatorData.getOperation();
            // Only the key unaudit gets the un-audit wording. Every other key, including null,
            // gets the revoke wording, because equals is called on the literal.
            if ("unaudit".equals(opKey)) {
                validatorData.setMessage(ResManager.loadKDString("已下推项目启动，不允许反审核。请删除对应的项目启动后再反审核。",
                        "SrcDemandUnSubmitValidator_1", "scm-src-opplugin", new Object[0]));
            } else {
                validatorData.setMessage(ResManager.loadKDString("已下推项目启动，不允许撤销，请删除对应的项目启动后再撤销。",
                        "SrcDemandUnSubmitValidator_0", "scm-src-opplugin", new Object[0]));
            }
            validatorData.setSucced(false);
        }
    }
}
