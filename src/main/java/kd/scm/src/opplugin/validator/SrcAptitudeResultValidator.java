/*
 * Stops submission when every supplier entry on the result bill has isaptitude "2", the
 * unqualified value named in the message.
 */
package kd.scm.src.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 资审结果终止验证
 *
 */
public class SrcAptitudeResultValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    /**
     * Names the entry collection and its isaptitude field, the only data validate reads.
     */
    public Set<String> getOnPreparePropertys() {
        Set<String> propertys = new HashSet<>(8);
        propertys.add("entryentity");
        propertys.add("entryentity.isaptitude");
        return propertys;
    }

    @Override
    public void validate(SrcValidatorData context) {
        DynamicObject billObj = context.getBillObj();
        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
        if (rows == null || rows.size() == 0) {
            return;
        }
        for (DynamicObject row : rows) {
            // The first entry that is not "2" ends the check with a pass. An empty or missing
            // entry list also passes.
            if (!"2".equals(row.getString("isaptitude"))) {
                return;
            }
        }
        getUnSuccedResult(context, ResManager.loadKDString("本项目所有供应商的资审/评标结果 均不合格，将导致后续流程无法执行，请修改后再提交。",
                "SrcAptitudeResultValidator_0", "scm-src-opplugin"));
    }
}
