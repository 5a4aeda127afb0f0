package kd.scm.src.common.calc;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The amounts of quote rows: what the confirmed quantity (cfmqty) comes to at the quoted prices
 * (amount, taxamount), and the prices and amounts in the local currency at the row's exchange rate
 * (exrate, 1 when unset).
 */
public class SrcCalcLocalAmount {

    public void calcLocalPriceAndAmount(SrcCalcContext context) {
        for (DynamicObject row : context.getPurlistObjs()) {
            // A zero rate counts as 1, so the local values then equal the quoted ones.
            BigDecimal rate = row.getBigDecimal("exrate").signum() == 0 ? BigDecimal.ONE : row.getBigDecimal("exrate");
            BigDecimal qty = row.getBigDecimal("cfmqty");
            // Amounts are rounded to 2 places half up; prices are not. For example, 3.335 × 3 =
            // 10.005 gives 10.01.
            BigDecimal amount = amount(row.getBigDecimal("price").multiply(qty));
            BigDecimal taxAmount = amount(row.getBigDecimal("taxprice").multiply(qty));
            row.set("amount", amount);
            row.set("taxamount", taxAmount);
            row.set("localprice", row.getBigDecimal("price").multiply(rate));
            row.set("localtaxprice", row.getBigDecimal("taxprice").multiply(rate));
            // Worked from the rounded amount, then rounded again. For example, 10.01 × 7.1 =
            // 71.071 gives 71.07.
            row.set("localamount", amount(amount.multiply(rate)));
            row.set("localtaxamount", amount(taxAmount.multiply(rate)));
        }
    }

    private static BigDecimal amount(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP);
    }
}
