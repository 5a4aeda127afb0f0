/*
 * Blocks un-auditing a purchase list when the list does not need its own audit and the src_project
 * record with the list's id is already submitted or audited. The check stops quietly if no such
 * project exists or if the list needs audit.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.util.SrcBidCompTplUtil;

public class SrcPurlistUnAuditValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData validatorData) {
        DynamicObject purlistObj = validatorData.getBillObj();
        // The purchase list's primary key is matched against src_project's id, so both share one
        // key.
        QFilter qfilter = new QFilter("id", "=", SrmCommonUtil.getPkValue(purlistObj));
        DynamicObject projectObj = QueryServiceHelper.queryOne("src_project",
                "id,billstatus",
                qfilter.toArray());
        if(projectObj == null) {
            return ;
        }
        // When the list needs audit, the project status is not checked at all.
        boolean isNeedAudit = SrcBidCompTplUtil.isNeedAudit(purlistObj);
        if(!isNeedAudit) {
            String billstatus = projectObj.getString("billstatus");
            if(BillStatusEnum.SUBMIT.getVal().equals(billstatus)) {
                // getUnSuccedResult comes from ISrcValidator, since this class declares it
                // nowhere.
                getUnSuccedResult(validatorData, ResManager.loadKDString("项目启动已提交，不允许反审核采购清单。",
                        "SrcPurlistUnAuditValidator_0",
                        "scm-src-opplugin"));
            }else if(BillStatusEnum.AUDIT.getVal().equals(billstatus)) {
                getUnSuccedResult(validatorData, ResManager.loadKDString("项目启动已审核，不允许反审核采购清单。",
                        "SrcPurlistUnAuditValidator_1",
                        "scm-src-opplugin"));
            }
        }
    }

}
