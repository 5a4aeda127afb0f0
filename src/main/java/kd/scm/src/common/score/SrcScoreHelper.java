package kd.scm.src.common.score;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.ProcessStatusEnums;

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
        // With no scored task at all, the project does not count as all scored.
        return QueryServiceHelper.exists("src_scoretask", hasScoreFilter.toArray())
                && !QueryServiceHelper.exists("src_scoretask", unScoreFilter.toArray());
    }

    /** The id of the bill shown in the view. */
    public static long getBillId(IFormView view) {
        return SrmCommonUtil.getPkValue(view.getModel().getDataEntity());
    }

    private static QFilter getScoreIndexFilter(long projectId, long packageId, QFilter indexFilter, String scored) {
        // A task with both scored and unscored analyses falls into both filters, so isAllScored is
        // false for it.
        Set<Long> taskIds = QueryServiceHelper.query("src_scoreanalyse", "billid.id",
                new QFilter("project", "=", projectId).and("scored", "=", scored).toArray()).stream()
                .map(row -> row.getLong("billid.id")).collect(Collectors.toSet());
        // The index conditions apply to the score task's own fields.
        QFilter filter = new QFilter("project", "=", projectId).and("id", "in", taskIds).and(indexFilter);
        // A package id of 0 covers the whole project.
        if (packageId != 0) {
            filter.and("package", "=", packageId);
        }
        return filter;
    }

    // ---- The assessment status ----

    /**
     * The assessment status of the scorer task's project (sharing its id), technical or, with
     * isBizAssess, business (indexes of base type 2 only; types 4 and 7 never count): each opening
     * package (src_bidopenpackage) whose score tasks are all scored becomes assessed (istecassess or
     * isbizassess "1", with the date) and goes into packageList; the scorer task's scorestatus becomes
     * processed when all the project's tasks are scored, else processing, and it goes into
     * scorertaskList. The context is the caller's; nothing is kept in it.
     */
    public static void handleAssessStatus(SrcScoreContext context, DynamicObject scorertaskObj,
            List<DynamicObject> scorertaskList, List<DynamicObject> packageList, boolean isBizAssess) {
        long projectId = SrmCommonUtil.getPkValue(scorertaskObj);
        // Base types 4 and 7 never count. Business assessment takes type 2 only; technical takes
        // every other type.
        QFilter indexFilter = new QFilter("indextype.basetype", "!=", "4").and("indextype.basetype", "!=", "7")
                .and("indextype.basetype", isBizAssess ? "=" : "!=", "2");
        String flag = isBizAssess ? "isbizassess" : "istecassess";
        for (DynamicObject packageObj : BusinessDataServiceHelper.load("src_bidopenpackage", flag,
                new QFilter("billid", "=", projectId).and(flag, "!=", "1").toArray())) {
            long packageId = packageObj.getLong("package.id");
            if (isAllScored(getHasScoreIndexFilter(projectId, packageId, indexFilter),
                    getUnScoreIndexFilter(projectId, packageId, indexFilter))) {
                packageObj.set(flag, "1");
                packageObj.set(isBizAssess ? "bizassessdate" : "tecassessdate", TimeServiceHelper.now());
                // Changed packages are only collected here; nothing is saved.
                packageList.add(packageObj);
            }
        }
        // The project-wide check uses package 0, so every package's tasks count.
        boolean allScored = isAllScored(getHasScoreIndexFilter(projectId, 0L, indexFilter),
                getUnScoreIndexFilter(projectId, 0L, indexFilter));
        scorertaskObj.set("scorestatus", allScored ? ProcessStatusEnums.PROCESSED.getValue()
                : ProcessStatusEnums.PROCESSING.getValue());
        // The scorer task is collected even when its status is unchanged.
        scorertaskList.add(scorertaskObj);
    }
}
