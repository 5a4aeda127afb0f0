package kd.bos.host.service;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.store.Values;

/**
 * Part of the host platform's stand-in: the replacement of the purchase management application's
 * purchase order service (pm PurOrderService, reached through DispatchServiceHelper).
 * batchSetPODefValue(orders) fills the default values that the orders left empty: status A
 * (saved), business date today, exchange rate 1, settlement currency the currency, and the
 * supplier as the ordering, invoicing and receiving supplier; it gives back the same orders.
 */
public class PurOrderService {

    public static List<DynamicObject> batchSetPODefValue(List<DynamicObject> orders) {
        for (DynamicObject order : orders) {
            setIfEmpty(order, "billstatus", "A");
            setIfEmpty(order, "biztime", TimeServiceHelper.today());
            setIfEmpty(order, "exchangerate", BigDecimal.ONE);
            setIfEmpty(order, "settlecurrency", order.get("currency"));
            for (String supplier : new String[] {"providersupplier", "invoicesupplier", "receivesupplier"}) {
                setIfEmpty(order, supplier, order.get("supplier"));
            }
        }
        return orders;
    }

    private static void setIfEmpty(DynamicObject order, String field, Object value) {
        if (Values.same(order.get(field), null)) {
            order.set(field, value);
        }
    }
}
