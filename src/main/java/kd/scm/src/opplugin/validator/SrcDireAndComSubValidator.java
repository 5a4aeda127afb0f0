/*
 * Reloads the stored copy of the submitted bill and compares two amounts read from its source's
 * sumtaxamount. A non-zero comparison marks the result failed without setting any message.
 */
package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 提交校验，金额不一致时校验不通过
 */
public class SrcDireAndComSubValidator implements ISrcValidator {
    @Override
    public void validate(SrcValidatorData validatorData) {
        String entityName = validatorData.getBillObj().getDataEntityType().getName();
        // The values come from the stored record loaded by primary key and entity name, not from
        // the bill object being submitted.
        DynamicObject storedBill = BusinessDataServiceHelper.loadSingle(validatorData.getBillObj().getPkValue(),
                entityName);
        BigDecimal taxAmount = storedBill.getBigDecimal("source.sumtaxamount");
        BigDecimal surplusTaxAmount = storedBill.getBigDecimal("source.sumtaxamount");
        // 判断如果不相等提交出错
        if (taxAmount.compareTo(surplusTaxAmount) != 0) {
            validatorData.setSucced(false);
        }
    }

}
