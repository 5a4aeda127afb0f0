package kd.scm.src.common.calc.rank;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pds.common.enums.ResultStatusEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.calc.SrcCalcContext;
import kd.scm.src.common.calc.SrcCalcHelper;
import kd.scm.src.common.calc.SrcGlobalCalcContext;

/**
 * Ranks the quotes of each purchase item (purlist) by their price with tax, the lowest first and
 * equal prices sharing a rank (rank); the first are the system's winners and the others lose
 * (sysresult), which becomes the result where none is decided yet. Quotes not recommended or failing
 * the qualification review are not ranked (rank 0). With no quote to rank, the further steps are
 * not allowed.
 */
public class SrcRankFacade {

    private static final SrcRankFacade INSTANCE = new SrcRankFacade();

    public static SrcRankFacade getInstance() {
        return INSTANCE;
    }

    public void calculate(String entityId, long projectId, SrcGlobalCalcContext gcontext, Boolean isReload) {
        SrcCalcContext context = SrcCalcHelper.createContext(entityId, projectId, gcontext, isReload);
        DynamicObject[] rows = context.getPurlistObjs();
        // With no rows nothing is ranked or saved, and ratio and total will not run.
        if (rows.length == 0) {
            gcontext.setIsAllowSynthCalc(0);
            gcontext.getCustomMap().put("message", ResManager.loadKDString("项目没有已报价的标的，不能进行综合计算。",
                    "SrcRankFacade_0", "scm-src-common"));
            return;
        }
        // Rows left out get rank 0; their sysresult and result are left as they were.
        Map<Long, List<DynamicObject>> byItem = Arrays.stream(rows).filter(row -> {
            String result = row.getString("result");
            boolean ranked = !ResultStatusEnums.NOTRECOMMEND.getValue().equals(result)
                    && !ResultStatusEnums.NOPASSAPTITUDE.getValue().equals(result);
            if (!ranked) {
                row.set("rank", 0);
            }
            return ranked;
        }).collect(Collectors.groupingBy(row -> row.getLong("purlist.id")));
        for (List<DynamicObject> quotes : byItem.values()) {
            // Lowest price with tax first; the sort is stable, so equal prices keep their loaded
            // order.
            quotes.sort(Comparator.comparing(row -> row.getBigDecimal("taxprice")));
            for (int i = 0; i < quotes.size(); i++) {
                DynamicObject row = quotes.get(i);
                boolean tied = i > 0 && row.getBigDecimal("taxprice").compareTo(quotes.get(i - 1).getBigDecimal("taxprice")) == 0;
                // A tie takes the rank of the row before it, and the next price takes its
                // position. For example, 5, 5, 7 rank 1, 1, 3.
                row.set("rank", tied ? quotes.get(i - 1).getInt("rank") : i + 1);
                // Every quote at rank 1 wins, so all quotes tied at the lowest price win.
                row.set("sysresult", row.getInt("rank") == 1 ? ResultStatusEnums.WIN.getValue()
                        : ResultStatusEnums.LOSE.getValue());
                // A result already decided is kept; only a blank one takes the system's.
                if (StringUtils.isBlank(row.getString("result"))) {
                    row.set("result", row.get("sysresult"));
                }
            }
        }
        // Saves every row, including those given rank 0.
        PdsCommonUtils.saveDynamicObjects(rows);
    }
}
