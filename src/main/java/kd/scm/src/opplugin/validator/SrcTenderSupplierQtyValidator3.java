/*
 * Rejects bid opening and submission while any supplier row of the project is in none of the
 * accepted states: tendered, abandoned, discarded, or qualification status 2. validate loads every
 * bid-open supplier row of the bill and runs isValid on each. For each failing row, buildMessage
 * appends one line naming the supplier, with the package name first under management type 2.
 * Confirm-price projects, other operations and projects without supplier rows pass.
 */
package kd.scm.src.opplugin.validator;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 投标供应商数量校验
 */
public class SrcTenderSupplierQtyValidator3 implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        String operateKey = context.getOperation();
        if (Objects.isNull(operateKey)) {
            return;
        }
        String sourcetype = context.getBillObj().getString("sourcetype.number");
        if (SourceTypeEnums.CONFIRM_PRICE.getValue().equals(sourcetype)) {
            return;
        }
        StringBuilder errMessage = new StringBuilder();
        switch (operateKey) {
            //开资格标
            case "aptopen":
            //开技术标
            case "tecopen":
            //开商务标
            case "bizopen":
            //开总标
            case "allopen":
            //提交
            case "submit":
                //投标供应商投标情况
                DynamicObject[] rows = queryOpenSupplier(PdsCommonUtils.object2Long(context.getBillObj().getPkValue()));
                // No supplier rows means no supplier is missing a tender, so the bill passes.
                if (null == rows || rows.length == 0) {
                    return;
                }
                // Every failing row adds its own line, so a project with three suppliers that have
                // not tendered lists all three.
                for (DynamicObject row : rows) {
                    if (!isValid(row)) {
                        buildMessage(context.getBillObj().getString("managetype"), row, errMessage);
                    }
                }
                break;
        }
        if (errMessage.length() > 0) {
            context.setMessage(errMessage.toString());
            context.setSucced(false);
        }
    }

    /**
     * 拼接提示信息
     */
    private void buildMessage(String manageType, DynamicObject row, StringBuilder errMessage) {
        // Only management type 2 puts the package name before the supplier part of the line.
        if ("2".equals(manageType)) {
            errMessage.append(ResManager.loadKDString(
                    "标段：", "SrcTenderSupplierQtyValidator3_0",
                    "scm-src-opplugin")).append(row.getString("package.packagename")).append("，");
        }
        errMessage.append(ResManager.loadKDString(
                "供应商：", "SrcTenderSupplierQtyValidator3_1",
                "scm-src-opplugin")).append(row.getString("supplier.name"));
        errMessage.append(ResManager.loadKDString(
                " 未投标", "SrcTenderSupplierQtyValidator3_2",
                "scm-src-opplugin")).append("\n");
    }

    /**
     * 获取所有投标供应商
     */
    private DynamicObject[] queryOpenSupplier(long projectId) {
        // All rows of the project are loaded with every field of the entity and no validity
        // filter, because isValid also reads the abandon and aptitude flags.
        QFilter qFilters = new QFilter("billid", "=", projectId);
        String selectFields = DynamicObjectUtil.getSelectfields("src_bidopensupplier", false);
        return BusinessDataServiceHelper.load("src_bidopensupplier", selectFields, qFilters.toArray());
    }

    /**
     * 该供应商是否合法（已投标、已放弃、已作废或资格状态为"2"）
     */
    public boolean isValid(DynamicObject row) {
        // Any one of the four conditions is enough; a row is invalid only when all four fail, for
        // example not tendered, not abandoned, not discarded and isaptitude other than "2".
        if (row.getBoolean("istender")) {
            return true;
        }
        if (row.getBoolean("isabandon")) {
            return true;
        }
        if (row.getBoolean("isdiscard")) {
            return true;
        }
        if ("2".equals(row.getString("isaptitude"))) {
            return true;
        }
        return false;
    }
}
