/*
 * Blocks submission of an expert change bill that records no real change. The bill fails when its
 * "entrychange" entry has no rows, or when any row has a blank "fieldname". The message is
 * collected in a builder, and the context is marked failed only when that builder has text;
 * otherwise its result is left as the caller set it.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * description:专家变更校验器
 */
public class SrcMyExpertChgValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        DynamicObject billObj = context.getBillObj();
        StringBuilder sb = new StringBuilder();
        boolean isChanged = true;
        // 校验专家变更单据的分录行，若没有分录或存在变更字段为空的分录，则数据没有变化，不让提交。
        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entrychange");
        if (rows.size() == 0) {
            isChanged = false;
        } else {
            // The empty case is handled in the branch above because allMatch returns true on an
            // empty stream and would let an empty bill through. For example, rows with fieldnames
            // "name" and "" give false, so the bill is rejected.
            isChanged = rows.stream().allMatch(e -> !StringUtils.isBlank(e.getString("fieldname")));
        }
        if (!isChanged) {
            sb.append(ResManager.loadKDString("数据没有变化，不需要提交。", "SrcMyExpertChgValidator_0", "scm-src-opplugin", new Object[0]));
        }
        // Only the failure path writes to the context; a passing bill leaves success and message
        // untouched.
        if (sb.length() > 0) {
            context.setSucced(false);
            context.setMessage(sb.toString());
        }
    }
}
