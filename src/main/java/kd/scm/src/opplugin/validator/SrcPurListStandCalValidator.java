/*
 * Checks that each purchase-list row's stored amount matches price times quantity recomputed here,
 * for quote and tender bills only. getCalPro picks which price and amount pair to compare from the
 * bill's decision type and tax type. isCalRight recomputes the product, rounds it to the
 * currency's amount precision, divides it by the price unit when that is nonzero, and compares the
 * result with the stored figure. Every row that does not match is listed by its 1-based position,
 * and the list is reported at once through getUnSuccedResult.
 */
package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 采购清单报价金额计算校验器
 */
public class SrcPurListStandCalValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        DynamicObject billObj = context.getBillObj();
        String pentitykey = billObj.getString("pentitykey");
        if (!(Objects.equals(pentitykey,"tnd_quotebill") || Objects.equals(pentitykey,"tnd_tenderbill"))) {return;}

        //获取计算标准(取决于taxType、decisionType)
        String calPro = getCalPro(billObj);

        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
        if(CollectionUtils.isEmpty(rows)) {return; }

        // The counter advances for every row, matching or not, so the message gives each row's
        // position in the entry collection.
        int i=1;//行号，用于提示信息
        StringBuilder sb = new StringBuilder();
        for (DynamicObject row : rows) {
            // 判断报价金额计算是否正确
            if(!isCalRight(row, calPro)) {
                sb.append(MessageFormat.format(ResManager.loadKDString("第{0}行报价未税金额/价税合计与实际公式计算不一致，请重新录入报价。", "SrcPurListStandCalValidator_0", "scm-src-opplugin")
                        , i)).append('\n');
            }
            i++;
        }

        if (StringUtils.isNotBlank(sb.toString())) {
            getUnSuccedResult(context, sb.toString());
        }
    }

    private boolean isCalRight(DynamicObject row, String calPro) {
        BigDecimal qty = row.getBigDecimal("qty");
        int amtScale = getAmtPrecision(row);

        // A missing price unit becomes zero, which skips the division below.
        Object price_uomObj = row.get("price_uom");
        BigDecimal price_uom = null == price_uomObj ? BigDecimal.ZERO : new BigDecimal(String.valueOf(price_uomObj));

        BigDecimal amount;
        BigDecimal currAmount;
        // Either tax-inclusive key compares taxprice times qty with taxamount. Example: taxprice
        // 10.5, qty 3 and scale 2 give 31.50, and dividing by a price unit of 1 keeps scale 2. A
        // stored 31.5 still matches because compareTo ignores scale.
        if ("taxprice".equals(calPro)||"taxamount".equals(calPro)) {
            BigDecimal taxprice = row.getBigDecimal("taxprice");
            //按价格单位折算后的金额用于比较校验
            amount = taxprice.multiply(qty).setScale(amtScale,RoundingMode.HALF_UP);
            if(BigDecimal.ZERO.compareTo(price_uom)!=0) {
                amount = amount.divide(price_uom,RoundingMode.HALF_UP);
            }
            currAmount = row.getBigDecimal("taxamount");
            if (amount.compareTo(currAmount) != 0) {
                return false;
            }
        }else if ("price".equals(calPro)||"amount".equals(calPro)) {
            BigDecimal price = row.getBigDecimal("price");
            amount = price.multiply(qty).setScale(amtScale,RoundingMode.HALF_UP);
            if(BigDecimal.ZERO.compareTo(price_uom)!=0) {
                amount = amount.divide(price_uom,RoundingMode.HALF_UP);
            }
            currAmount = row.getBigDecimal("amount");
            if (amount.compareTo(currAmount) != 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Decision type "2" selects the amount keys and any other value selects the price keys. Tax
     * type "2" then swaps the tax-inclusive key for the tax-exclusive one. Both keys of a pair
     * lead to the same comparison in isCalRight.
     */
    private String getCalPro(DynamicObject billObj) {
        String taxType = billObj.getString("taxtype");
        String decisionType = billObj.getString("decisiontype");
        String calPro = ""; // 获取计算标准
        if("2".equals(decisionType)) {
            calPro = "taxamount";
            if("2".equals(taxType)) {
                calPro = "amount";
            }
        }else {
            calPro = "taxprice";
            if("2".equals(taxType)) {
                calPro = "price";
            }
        }
        return calPro;
    }

    /**
     * Falls back to 6 decimal places when the row's currency is not a DynamicObject, for example
     * when it is null.
     */
    private int getAmtPrecision(DynamicObject col) {
        int amtPrecision = 6;
        Object currency = col.get("currency");
        if (currency instanceof DynamicObject) {
            DynamicObject curr = (DynamicObject) currency;
            amtPrecision = curr.getInt("amtprecision");
        }
        return amtPrecision;
    }
}
