package kd.scm.src.common.score;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;

/**
 * Helpers of a sourcing project's scoring: a score task (src_scoretask: project, package,
 * indextype) is one scorer's task for an index type; its score analysis rows (src_scoreanalyse:
 * project, billid = the task, scored) say whether it has been scored.
 */
public class SrcScoreHelper {

    /** The project's score tasks (of the package, unless 0) that passed the index filter and have scored analyses. */
    public static QFilter getHasScoreIndexFilter(long projectId, long packageId, QFilter indexFilter) {
        return getScoreIndexFilter(projectId, packageId, indexFilter, "1");
    }

    /** The project's score tasks (of the package, unless 0) that passed the index filter and have unscored analyses. */
    public static QFilter getUnScoreIndexFilter(long projectId, long packageId, QFilter indexFilter) {
        return getScoreIndexFilter(projectId, packageId, indexFilter, "0");
    }

    /** Whether some score task has been scored and none is still to be scored. */
    public static boolean isAllScored(QFilter hasScoreFilter, QFilter unScoreFilter) {
        return QueryServiceHelper.exists("src_scoretask", hasScoreFilter.toArray())
                && !QueryServiceHelper.exists("src_scoretask", unScoreFilter.toArray());
    }

    /** The id of the bill shown in the view. */
    public static long getBillId(IFormView view) {
        return SrmCommonUtil.getPkValue(view.getModel().getDataEntity());
    }

    private static QFilter getScoreIndexFilter(long projectId, long packageId, QFilter indexFilter, String scored) {
        Set<Long> taskIds = QueryServiceHelper.query("src_scoreanalyse", "billid.id",
                new QFilter("project", "=", projectId).and("scored", "=", scored).toArray()).stream()
                .map(row -> row.getLong("billid.id")).collect(Collectors.toSet());
        QFilter filter = new QFilter("project", "=", projectId).and("id", "in", taskIds).and(indexFilter);
        if (packageId != 0) {
            filter.and("package", "=", packageId);
        }
        return filter;
    }
}
