/*
 * Adds up the project's quotes per supplier in the order suppliers first appear, then rebuilds the
 * supplier decision summary's entry from those sums on every run. The grand totals go both on the
 * summary and on the bill loaded by the project's id, which is saved only when it exists.
 */
package kd.scm.src.common.calc.total;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.calc.SrcCalcContext;
import kd.scm.src.common.calc.SrcCalcHelper;
import kd.scm.src.common.calc.SrcGlobalCalcContext;

/**
 * Sums up the project's quotes in the local currency: per supplier what it wins (amount,
 * taxamount) and its share of the whole (orderratio, orderratio1 with tax, in percent), kept as
 * the project's supplier decision summary (src_decisionsum_sup, parentid the project's id, one entry
 * row a winning supplier); the whole (sumamount, sumtaxamount) also on the bill the calculation is
 * run for (entity, sharing the project's id) where there is one.
 */
public class SrcTotalFacade {

    private static final SrcTotalFacade INSTANCE = new SrcTotalFacade();

    public static SrcTotalFacade getInstance() {
        return INSTANCE;
    }

    public void calculate(String entityId, long projectId, SrcGlobalCalcContext gcontext, Boolean isReload) {
        SrcCalcContext context = SrcCalcHelper.createContext(entityId, projectId, gcontext, isReload);
        // Each supplier id maps to its running [untaxed, taxed] amounts, while suppliers keeps the
        // reference to set on its entry row; both maps keep first-appearance order, so the entry
        // rows follow the quote order.
        Map<Long, BigDecimal[]> bySupplier = new LinkedHashMap<>();
        Map<Long, Object> suppliers = new LinkedHashMap<>();
        // Index 0 is untaxed and 1 taxed. It is an array so the lambda below can read the totals.
        BigDecimal[] sum = {BigDecimal.ZERO, BigDecimal.ZERO};
        for (DynamicObject row : context.getPurlistObjs()) {
            BigDecimal[] amounts = {row.getBigDecimal("localamount"), row.getBigDecimal("localtaxamount")};
            // A row whose amounts are both zero adds nothing, and its supplier gets no entry row
            // unless another of its rows counts.
            if (amounts[0].signum() != 0 || amounts[1].signum() != 0) {
                suppliers.putIfAbsent(row.getLong("supplier.id"), row.get("supplier"));
                BigDecimal[] supplier = bySupplier.computeIfAbsent(row.getLong("supplier.id"),
                        key -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
                for (int i = 0; i < 2; i++) {
                    supplier[i] = supplier[i].add(amounts[i]);
                    sum[i] = sum[i].add(amounts[i]);
                }
            }
        }
        // The summary is matched by the project id in string form, and is created with that id
        // when none is found.
        String parentId = String.valueOf(projectId);
        DynamicObject summary = BusinessDataServiceHelper.loadSingle("src_decisionsum_sup", "id",
                new QFilter("parentid", "=", parentId).toArray());
        if (summary == null) {
            summary = BusinessDataServiceHelper.newDynamicObject("src_decisionsum_sup");
            summary.set("parentid", parentId);
        }
        summary.set("pentitykey", entityId);
        summary.set("sumamount", sum[0]);
        summary.set("sumtaxamount", sum[1]);
        DynamicObjectCollection entry = summary.getDynamicObjectCollection("entryentity");
        // Clearing first makes a rerun replace the rows, so a supplier that no longer counts drops
        // out instead of rows piling up.
        entry.clear();
        bySupplier.forEach((supplier, amounts) -> {
            DynamicObject row = entry.addNew();
            row.set("supplier", suppliers.get(supplier));
            row.set("amount", amounts[0]);
            row.set("taxamount", amounts[1]);
            row.set("orderratio", share(amounts[0], sum[0]));
            row.set("orderratio1", share(amounts[1], sum[1]));
        });
        PdsCommonUtils.saveDynamicObjects(summary);
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(projectId, entityId);
        if (bill != null) {
            bill.set("sumamount", sum[0]);
            bill.set("sumtaxamount", sum[1]);
            PdsCommonUtils.saveDynamicObjects(bill);
        }
    }

    /**
     * The result is part×100/whole to two places, rounded half up; a zero whole gives 0 instead of
     * a division error. For example, three suppliers with 1 of 3 each get 33.33, and the shares
     * total 99.99.
     */
    private static BigDecimal share(BigDecimal part, BigDecimal whole) {
        return whole.signum() == 0 ? BigDecimal.ZERO
                : part.multiply(BigDecimal.valueOf(100)).divide(whole, 2, RoundingMode.HALF_UP);
    }
}
