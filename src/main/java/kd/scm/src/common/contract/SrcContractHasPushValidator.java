package kd.scm.src.common.contract;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * Refuses when a contract of the project (src_contract, project) has been pushed on: a row of it
 * has generated a purchase price list or a source list (pricelistno, sourcelistno). The message
 * names the first such contract.
 */
public class SrcContractHasPushValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        // Contracts are matched by the bill's own id as their project.
        QFilter filter = new QFilter("project", "=", SrmCommonUtil.getPkValue(context.getBillObj()));
        for (DynamicObject contract : BusinessDataServiceHelper.load("src_contract", "billno,entryentity",
                filter.toArray())) {
            for (DynamicObject row : contract.getDynamicObjectCollection("entryentity")) {
                // Either number being filled counts as pushed on.
                if (StringUtils.isNotBlank(row.getString("pricelistno")) || StringUtils.isNotBlank(row.getString("sourcelistno"))) {
                    getUnSuccedResult(context, String.format(ResManager.loadKDString("合同“%1$s”已下推生成价目表或货源清单，无法操作。",
                            "SrcContractHasPushValidator_0", "scm-src-common"), contract.getString("billno")));
                    // Checking stops at the first pushed contract, so only one contract is named.
                    return;
                }
            }
        }
    }
}
