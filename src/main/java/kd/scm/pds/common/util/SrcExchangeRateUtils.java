package kd.scm.pds.common.util;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Exchange rates of purchase list rows: from a row's quote currency (currency) to its local
 * currency (loccurr), as the exchange rate table holds them (bd_exrate rows: orgcur, the currency
 * converted from, cur, the currency converted to, and excval, the rate).
 */
public class SrcExchangeRateUtils {

    /**
     * The rate of the row's currency to its local currency: 1 when they are the same, else the
     * rate the table holds for the pair, or null when it holds none. A pair without a rate is named
     * once in the message. The cache keeps each pair's rate (or that it has none) for later rows.
     */
    public static BigDecimal getExchangeRate(DynamicObject row, StringBuilder message, Map<String, Object> cacheMap) {
        long currencyId = row.getLong("currency.id");
        long loccurrId = row.getLong("loccurr.id");
        // The same currency needs no lookup and is neither cached nor named in the message.
        if (currencyId == loccurrId) {
            return BigDecimal.ONE;
        }
        // The key is directional: currency 1 to local 2 gives "1_2", while "2_1" is another pair.
        String key = currencyId + "_" + loccurrId;
        // containsKey rather than get, so a cached null (a pair with no rate) returns without a
        // new query or a second mention in the message.
        if (cacheMap.containsKey(key)) {
            return (BigDecimal) cacheMap.get(key);
        }
        // Only a rate from the quote currency to the local one counts. The reverse pair is neither
        // used nor inverted.
        DynamicObject rateObj = QueryServiceHelper.queryOne("bd_exrate", "excval",
                new QFilter("orgcur", "=", currencyId).and("cur", "=", loccurrId).toArray());
        BigDecimal rate = rateObj == null ? null : rateObj.getBigDecimal("excval");
        cacheMap.put(key, rate);
        if (rate == null) {
            // The separator "，" goes in only when the message already holds text.
            message.append(message.length() > 0 ? "，" : "").append(String.format(ResManager.loadKDString(
                    "%1$s兑%2$s", "SrcExchangeRateUtils_0", "scm-pds-common"), row.getString("currency.name"),
                    row.getString("loccurr.name")));
        }
        return rate;
    }

    /** Sets the row's exchange rate (exrate) to the rate of its currency to its local currency (null when none). */
    public static void setExchangeRate(DynamicObject row, Map<String, Object> cacheMap) {
        // The message is discarded here, so a pair with no rate just leaves exrate null.
        row.set("exrate", getExchangeRate(row, new StringBuilder(), cacheMap));
    }
}
