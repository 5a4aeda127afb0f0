/*
 * Blocks un-auditing a question once the stored src_question record with this bill's primary key
 * has a responder greater than 0. The database row is queried, so the check does not read the
 * in-memory bill.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

public class SrcQuestionUnAuditValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        QFilter qFilter = new QFilter("id","=",context.getBillObj().getPkValue());
        qFilter.and("responder", ">", 0);
        if(QueryServiceHelper.exists("src_question", qFilter.toArray())) {
            context.setMessage(
                    ResManager.loadKDString("已有供应商回复，不允许再反审核。", "SrcQuestionUnAuditValidator_0", "scm-src-opplugin"));
            context.setSucced(false);
        }
        
    }

}
