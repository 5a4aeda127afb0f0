package kd.scm.src.common.calc;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.calc.rank.SrcRankFacade;
import kd.scm.src.common.calc.ratio.SrcRatioFacade;
import kd.scm.src.common.calc.total.SrcTotalFacade;

/**
 * The synthetic calculation of a project's quotes: ranking, the winners' ratios and quantities,
 * and the totals per supplier. The quotes taking part are the project's quote rows (src_purlistf7)
 * that are quoted or opened and not discarded.
 */
public class SrcCalcHelper {

    /**
     * The calculation of the project within the run: the one the run holds, its quote rows loaded
     * from the store when it holds none or isReload is set.
     */
    public static SrcCalcContext createContext(String entityId, long projectId, SrcGlobalCalcContext gcontext,
            boolean isReload) {
        // One context per project in a run, so each step works on the rows the steps before it
        // left.
        SrcCalcContext context = gcontext.getProjectContexts().get(projectId);
        // isReload drops the held rows and what earlier steps set on them in memory.
        if (context == null || isReload) {
            context = new SrcCalcContext();
            // Discarded rows are left out; only quoted or opened rows take part.
            QFilter filter = new QFilter("project", "=", projectId).and("isdiscarded", "!=", "1").and("entrystatus",
                    "in", PdsCommonUtils.buildSet(new String[] {ProjectStatusEnums.QUOTED.getValue(),
                            ProjectStatusEnums.OPENED.getValue()}));
            context.setPurlistObjs(BusinessDataServiceHelper.load("src_purlistf7",
                    DynamicObjectUtil.getSelectfields("src_purlistf7", false), filter.toArray()));
            // Replaces whatever the run held for the project.
            gcontext.getProjectContexts().put(projectId, context);
        }
        return context;
    }

    /**
     * Ranks the project's quotes, then gives the winners their ratios and sums them up for the bill
     * (entity, sharing the project's id); a ranking that allows no further step fails the run with
     * its message.
     */
    public static SrcGlobalCalcContext syntheticalCalculate(String entityId, long projectId) {
        SrcGlobalCalcContext gcontext = new SrcGlobalCalcContext();
        // Ranking reloads (TRUE), so the run starts from the stored rows; ratio and total (FALSE)
        // reuse the rows ranking left.
        SrcRankFacade.getInstance().calculate(entityId, projectId, gcontext, Boolean.TRUE);
        // At 0, ratio and total are skipped; when ranking left no message, the general one is
        // used.
        if (gcontext.getIsAllowSynthCalc() == 0) {
            gcontext.setSucced(false);
            gcontext.getMessage().append(PdsCommonUtils.object2String(gcontext.getCustomMap().get("message"),
                    ResManager.loadKDString("综合计算未完成。", "SrcCalcHelper_0", "scm-src-common")));
            return gcontext;
        }
        SrcRatioFacade.getInstance().calculate(entityId, projectId, gcontext, Boolean.FALSE);
        SrcTotalFacade.getInstance().calculate(entityId, projectId, gcontext, Boolean.FALSE);
        return gcontext;
    }
}
