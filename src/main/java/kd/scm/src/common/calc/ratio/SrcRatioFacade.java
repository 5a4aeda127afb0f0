package kd.scm.src.common.calc.ratio;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.enums.ResultStatusEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.calc.SrcCalcContext;
import kd.scm.src.common.calc.SrcCalcHelper;
import kd.scm.src.common.calc.SrcCalcLocalAmount;
import kd.scm.src.common.calc.SrcGlobalCalcContext;

/**
 * Shares each purchase item (purlist) among its winning quotes (result won): a winner keeps the
 * share it has (orderratio, in percent); when no winner has one, they share 100 evenly, the last
 * taking what is left of the share and of the quantity. Each winner confirms its share of the
 * item's quantity (cfmqty); the others confirm nothing. Then the amounts follow.
 */
public class SrcRatioFacade {

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);
    private static final SrcRatioFacade INSTANCE = new SrcRatioFacade();

    public static SrcRatioFacade getInstance() {
        return INSTANCE;
    }

    public void calculate(String entityId, long projectId, SrcGlobalCalcContext gcontext, Boolean isReload) {
        SrcCalcContext context = SrcCalcHelper.createContext(entityId, projectId, gcontext, isReload);
        // Losers are reset inside the filter itself: share and confirmed quantity go to zero
        // before grouping. Winners are grouped by item (purlist.id).
        Map<Long, List<DynamicObject>> winners = Arrays.stream(context.getPurlistObjs()).filter(row -> {
            boolean won = ResultStatusEnums.WIN.getValue().equals(row.getString("result"));
            if (!won) {
                row.set("orderratio", BigDecimal.ZERO);
                row.set("cfmqty", BigDecimal.ZERO);
            }
            return won;
        }).collect(Collectors.groupingBy(row -> row.getLong("purlist.id")));
        for (List<DynamicObject> rows : winners.values()) {
            // The even split applies only when every winner of the item has a zero share. If any
            // winner has one, all winners keep their own, zeros included.
            boolean noShares = rows.stream().allMatch(row -> row.getBigDecimal("orderratio").signum() == 0);
            // The even share is rounded down to two decimals. With three winners they get 33.33
            // and 33.33, and the last gets 33.34.
            BigDecimal even = HUNDRED.divide(BigDecimal.valueOf(rows.size()), 2, RoundingMode.DOWN);
            BigDecimal qty = rows.get(0).getBigDecimal("qty");
            BigDecimal ratioLeft = HUNDRED;
            BigDecimal qtyLeft = qty;
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                boolean last = i == rows.size() - 1;
                // The last winner takes the share that is left, so the shares add up to exactly
                // 100.
                BigDecimal ratio = !noShares ? row.getBigDecimal("orderratio") : last ? ratioLeft : even;
                // In the even case the last row takes the rest of the quantity. For qty 10 and
                // three winners: 3.3330, 3.3330, then 3.3340.
                BigDecimal cfmQty = last && noShares ? qtyLeft
                        : qty.multiply(ratio).divide(HUNDRED, 4, RoundingMode.HALF_UP);
                row.set("orderratio", ratio);
                row.set("cfmqty", cfmQty);
                ratioLeft = ratioLeft.subtract(ratio);
                qtyLeft = qtyLeft.subtract(cfmQty);
            }
        }
        // Amounts are computed only after every row's share and confirmed quantity are set.
        new SrcCalcLocalAmount().calcLocalPriceAndAmount(context);
        PdsCommonUtils.saveDynamicObjects(context.getPurlistObjs());
    }
}
