/*
 * Before opening a negotiation bill, checks that enough supplier quotes are audited for its
 * "quotenum" rule. validate reads the rule, loads the "billstatus" of every "tnd_quotebill" for
 * the same project and round, and counts the audited ones. verifyFinishNum compares that count
 * with the rule's threshold, using the total number of quote bills as the base. buildMessage
 * formats the shortfall. An empty builder means the bill passes.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * @Description 询报价开标，报价数量校验
 */
public class SrcNegotiateOpenQuoteNumValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData validatorData) {
        DynamicObject negBillObj = validatorData.getBillObj();
        // An empty or "0" quotenum means no minimum is required, so the check ends here.
        String passType = PdsCommonUtils.object2String(negBillObj.get("quotenum"), "");
        if (passType.equals("") || passType.equals("0")) {
            return;
        }
        QFilter qfilters = new QFilter("project", "=", SrmCommonUtil.getPkValue(negBillObj.getDynamicObject("project")));
        qfilters.and("turns", "=", negBillObj.getString("turns"));
        DynamicObjectCollection rows = QueryServiceHelper.query("tnd_quotebill", "billstatus", qfilters.toArray());
        // With no quote bills for the project and round, the bill passes even under the "all"
        // rule.
        if (null == rows || rows.size() == 0) {
            return;
        }
        // finishNum counts only rows whose status equals the audited value, while allNum
        // (rows.size()) counts every quote bill whatever its status.
        int finishNum = (int) rows.stream().filter(e -> e.getString("billstatus").equals(BillStatusEnum.AUDIT.getVal())).count();
        StringBuilder sb = verifyFinishNum(passType, finishNum, rows.size());
        if (sb.length() > 0) {
            validatorData.setSucced(false);
            validatorData.setMessage(sb.toString());
            return;
        }
    }

    /**
     *
     * @param passType
     *            需要达到数量类型，1:≥1家, 2:过半数, 3:全数。
     * @param finishNum
     *            当前已报价供应商数量
     * @param allNum
     *            当前报价单数量
     */
    private StringBuilder verifyFinishNum(String passType, int finishNum, int allNum) {
        // Example: with allNum 5 and finishNum 4, rule "3" fails with (4, 5); rule "1" fails only
        // at finishNum 0 and reports a minimum of 1. Rule "2" uses
        // PdsCommonUtils.getMoreThanHalfCount(allNum) both as the bar and as the reported minimum.
        // Any other code returns an empty builder, so the bill passes.
        StringBuilder sb = new StringBuilder();
        switch (passType) {
        case "1":
            if (finishNum == 0) {
                sb.append(buildMessage(finishNum, 1));
            }
            break;
        case "2":
            if (finishNum < PdsCommonUtils.getMoreThanHalfCount(allNum)) {
                sb.append(buildMessage(finishNum, PdsCommonUtils.getMoreThanHalfCount(allNum)));
            }
            break;
        case "3":
            if (finishNum < allNum) {
                sb.append(buildMessage(finishNum, allNum));
            }
            break;
        default:
            break;
        }
        return sb;
    }

    /**
     * Returns a new builder holding one localized sentence, with the current audited count and the
     * required minimum filled in, in that order.
     */
    private StringBuilder buildMessage(int finishSupplierNum, int altogetherSupplier) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(ResManager.loadKDString("当前已报价供应商数为(%1$s), 不符合最低要求(%2$s)。", "SrcNegotiateOpenQuoteNumValidator_0", "scm-src-opplugin", new Object[0]),
                finishSupplierNum, altogetherSupplier));
        return sb;
    }
}
