/*
 * Checks a sourcing notice on submit. When supscope is "2", the participating supplier entry must
 * have at least one row, or the notice fails with a message. Any other scope passes no matter what
 * the entry holds.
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
 * 寻源公告提交动作校验插件
 */
public class SrcSourceNoticeSubmitValidator implements ISrcValidator {


    private static final long serialVersionUID = 1L;

    /**
     * supscope and the entry are preloaded so that validate can read them from the bill object.
     */
    public Set<String> getOnPreparePropertys() {
        Set<String> proSet = new HashSet<>(8);
        proSet.add("supscope");
        proSet.add("entryentity");
        return proSet;
    }

    @Override
    public void validate(SrcValidatorData validatorData) {
        DynamicObject dynamicObject = validatorData.getBillObj();
        String supscope = dynamicObject.getString("supscope");
        DynamicObjectCollection rows = dynamicObject.getDynamicObjectCollection("entryentity");
        /**
         * 当公告范围为指定供应商时，参与供应商不能为空
         */
        if (supscope.equals("2") && (rows == null || rows.size() == 0)) {
            validatorData.setSucced(false);
            validatorData.setMessage(ResManager
                .loadKDString("当公告范围为指定供应商时，参与供应商不能为空。", "SrcSourceNoticeSubmitValidator_0", "scm-src-opplugin", new Object[] {}));
            return;
        }
    }

}
