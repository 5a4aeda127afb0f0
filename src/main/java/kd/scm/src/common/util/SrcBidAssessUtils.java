package kd.scm.src.common.util;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.BidOpenStatusEnums;

/**
 * Helpers of a sourcing project's bid assessment: its opening type and its scorers' tasks
 * (src_scoretask rows: project, scorer, bizstatus).
 */
public class SrcBidAssessUtils {

    /**
     * Whether the assessment of the bill's project (sharing its id) leaves business indexes out:
     * so when the project opens the technical bid first and the business bid after (opentype "2").
     */
    public static boolean isNeedExcludeBizIndex(DynamicObject billObj) {
        DynamicObject project = QueryServiceHelper.queryOne("src_project", "opentype",
                new QFilter("id", "=", SrmCommonUtil.getPkValue(billObj)).toArray());
        // The constant is compared first, so a null opentype gives false.
        return project != null && "2".equals(project.getString("opentype"));
    }

    /**
     * Whether the bill's project (sharing its id) opens the technical and business bids in parallel
     * (opentype "4") and has so far opened the technical bid only: its assessment is the technical one.
     */
    public static boolean isParallelOpenTec(DynamicObject billObj) {
        return isParallelOpen(billObj, BidOpenStatusEnums.TECOPEN);
    }

    /** The same, the project having so far opened the business bid only: its assessment is the business one. */
    public static boolean isParallelOpenBiz(DynamicObject billObj) {
        return isParallelOpen(billObj, BidOpenStatusEnums.BIZOPEN);
    }

    private static boolean isParallelOpen(DynamicObject billObj, BidOpenStatusEnums openStatus) {
        DynamicObject project = QueryServiceHelper.queryOne("src_project", "opentype,openstatus",
                new QFilter("id", "=", SrmCommonUtil.getPkValue(billObj)).toArray());
        // Both conditions must hold. Any other open status gives false for both isParallelOpenTec
        // and isParallelOpenBiz.
        return project != null && "4".equals(project.getString("opentype"))
                && openStatus.getValue().equals(project.getString("openstatus"));
    }

    /** The names of the scorers of the project with a score task in one of the statuses, joined by ","; "" when none. */
    public static String getUnFinishScorer(long projectId, Set<String> statuses) {
        QFilter filter = new QFilter("project", "=", projectId).and("bizstatus", "in", statuses);
        // distinct lists a scorer with several matching tasks only once. Joining an empty stream
        // gives "".
        return QueryServiceHelper.query("src_scoretask", "scorer.name", filter.toArray()).stream()
                .map(row -> row.getString("scorer.name")).distinct().collect(Collectors.joining(","));
    }
}
