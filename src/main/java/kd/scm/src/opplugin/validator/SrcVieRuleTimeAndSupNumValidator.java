/*
 * Checks bidding-rule timing and supplier counts for project bills and for re-bidding bills
 * (src_vie_again and src_vie_again_region). All failures are collected into one message.
 * Re-bidding bills read the turn-specific start time and duration fields instead of the project
 * ones.
 */
package kd.scm.src.opplugin.validator;

import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 校验项目预计竞价开始时间，最后几分钟出现补时
 */
public class SrcVieRuleTimeAndSupNumValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        StringBuilder message = new StringBuilder();
        String entityName = context.getBillObj().getDataEntityType().getName();
        // Re-bidding entities skip the parent-entity check, and other bills go on only when their
        // parent entity is src_project.
        boolean isVieAgain = "src_vie_again".equals(entityName) || "src_vie_again_region".equals(entityName);
        if (!isVieAgain) {
            String pEntityName = context.getBillObj().getString("pentitykey");
            if (!Objects.equals(pEntityName, "src_project")) {
                return;
            }
        }

        boolean autoConfirm = context.getBillObj().getBoolean("autoconfirm");
        // A start time is required only when automatic confirmation is on.
        if (autoConfirm) {
            Date planOpenDate = isVieAgain ? context.getBillObj().getDate("turnsopendate") : context.getBillObj().getDate("planopendate");
            if (Objects.isNull(planOpenDate)) {
                message.append(ResManager.loadKDString("预计竞价开始时间不能为空。", "SrcVieRuleTimeAndSupNumValidator_0", "scm-src-opplugin", new Object[0]));
            }
        }

        int lastTime = context.getBillObj().getInt("lasttime");
        int bidTime = isVieAgain ? context.getBillObj().getInt("turnsbidtime") : context.getBillObj().getInt("bidtime");
        // Equal values pass. With a bid time of 5, an extension time of 5 is accepted and 6 is
        // rejected.
        if (lastTime > bidTime) {
            message.append(ResManager.loadKDString("最后几分钟价格变化补计时(分钟)应小于等于“竞价时长(分钟)。", "SrcVieRuleTimeAndSupNumValidator_1", "scm-src-opplugin", new Object[0]));
        }

        int bidNumber = context.getBillObj().getInt("bidnumber");
        int winerQty = context.getBillObj().getInt("winerqty");

        // With 2 minimum participating suppliers, 2 winners pass and 3 fail.
        if (winerQty > bidNumber) {
            message.append(ResManager.loadKDString("中标供应商数量应小于等于竞价最低参与供应商数量。", "SrcVieRuleTimeAndSupNumValidator_2", "scm-src-opplugin", new Object[0]));
        }

        // The messages are appended with no separator, and the result is failed only if at least
        // one check added text.
        if (message.length() > 0) {
            context.setSucced(false);
            context.setMessage(message.toString());
        }
    }
}
