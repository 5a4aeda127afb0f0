/*
 * Fails the submit if the project's sourcing flow enables batch decisions and any batch-decision
 * bill of the project is not yet audited. The flow flag is read first, so projects without batch
 * decisions skip the bill query.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.PdsBizNodeEnums;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 分批定标时，校验项目关联的分批定标单是否全部审核
 */

public class SrcBatchDecisionAuditValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        long sourceFlowId = SrmCommonUtil.getPkValue(context.getBillObj().getDynamicObject("srctype"));
        // The isbatchdecision parameter is read from pds_flowconfig for the flow in srctype, with
        // false as the default, and then converted to a boolean.
        boolean isBatchDecision = ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById("pds_flowconfig", sourceFlowId, "isbatchdecision", false, SrmCommonUtil.getPkValue(context.getBillObj())));
        if (isBatchDecision) {
            verifyBatchDecisionStatus(context);
        }

    }

    /**
     * A single existence query decides: one unaudited batch-decision bill of this project is
     * enough to fail.
     */
    protected void verifyBatchDecisionStatus(SrcValidatorData context) {
        long projectId = SrmCommonUtil.getPkValue(context.getBillObj());
        QFilter qfilter = new QFilter("project", "=", projectId);
        qfilter.and("billstatus", "!=", BillStatusEnum.AUDIT.getVal());
        // Matching the template's biz node keeps the query to bills at the batch-decision node.
        qfilter.and("template.biznode.number", "=", PdsBizNodeEnums.BATCHDECISION.getValue());
        if (QueryServiceHelper.exists("src_batchdecision", qfilter.toArray())) {
            context.setMessage(ResManager.loadKDString("该项目关联的分批定标单没有全部审核，请先审核后，再提交。", "SrcBatchDecisionAuditValidator_0",
                    "scm-src-opplugin"));
            context.setSucced(false);

        }
    }
}
