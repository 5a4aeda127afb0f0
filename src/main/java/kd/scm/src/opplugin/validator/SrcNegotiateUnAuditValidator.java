/*
 * Runs three independent checks before a negotiation bill may be unaudited: an audited quote bill
 * exists for the same project and round, the bill is already opened, or (for negotiation type "4")
 * bidding turns exist. Every check runs, and each failing one appends its sentence to one builder.
 * A single message can therefore give several reasons. The context is marked failed only when at
 * least one check fails.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.enums.SrcProjectEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 议价单反审核校验 1. 供应商已报价，不允许反审核。 2. 已开标，不允许反审核。 3. 竞价已启动，不允许反审核。
 */
public class SrcNegotiateUnAuditValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData validatorData) {
        DynamicObject negBillObj = validatorData.getBillObj();
        StringBuilder message = new StringBuilder();
        // 校验 此项目此轮次存在已审核的报价单，不允许反审核
        QFilter filter = new QFilter("project", "=", negBillObj.getLong("project.id"));
        filter.and("turns", "=", negBillObj.getString("turns"));
        filter.and("billstatus", "=", SrcProjectEnum.AUDIT.getCode());
        // exists only tests whether a matching row is present, without loading any rows.
        if (QueryServiceHelper.exists("tnd_quotebill", filter.toArray())) {
            message.append(ResManager.loadKDString("此议价单供应商已报价，不允许反审核。", "SrcNegotiateUnAuditValidator_1", "scm-src-opplugin", new Object[0]));
        }
        // 校验 此议价单已开标，不允许反审核
        boolean isquotebidopen = negBillObj.getBoolean("isquotebidopen");
        if (isquotebidopen) {
            message.append(ResManager.loadKDString("此议价单已开标，不允许反审核。", "SrcNegotiateUnAuditValidator_2", "scm-src-opplugin", new Object[0]));
        }
        // 议价方式为4时校验此项目此轮次的竞价是否已启动
        String negType = negBillObj.getString("negotiatetype");
        if (StringUtils.equals(negType, "4")) {
            // The "src_vie_turns" table is matched on its "billid" field against the project id,
            // together with the same round.
            QFilter vieFilter = new QFilter("billid", "=", negBillObj.getLong("project.id"));
            vieFilter.and("turns", "=", negBillObj.getString("turns"));
            if (QueryServiceHelper.exists("src_vie_turns", vieFilter.toArray())) {
                message.append(ResManager.loadKDString("竞价已启动，不允许反审核。", "SrcNegotiateUnAuditValidator_3", "scm-src-opplugin", new Object[0]));
            }
        }
        // Sentences are joined with no separator; each localized text ends with its own full stop.
        if (message.length() > 0) {
            validatorData.setSucced(false);
            validatorData.setMessage(message.toString());
        }
    }

}
