package kd.scm.src.common.bidopen;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.SrmScoreStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.BidOpenStatusEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.opencontrol.PdsOpenControlContext;
import kd.scm.pds.common.opencontrol.PdsOpenControlFacade;

/**
 * Entry point of a sourcing project's bid opening.
 */
public class SrcBidOpenFacade {

    /**
     * The packages an opening bill of the project (entityName, sharing the project's id) is for:
     * the package ids of its entry rows (0 for rows with no package); none when there is no such
     * bill.
     */
    public static Set<Long> getSelectPackageIds(long projectId, String entityName) {
        Set<Long> packageIds = new HashSet<>();
        // The opening bill is found by the project's id, since it shares that id.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(projectId, entityName);
        if (bill != null) {
            // Each package counts once; several rows with no package add a single 0.
            bill.getDynamicObjectCollection("entryentity").forEach(row -> packageIds.add(row.getLong("package.id")));
        }
        return packageIds;
    }

    // ---- Opening a project's packages, pushing its score tasks ----

    /**
     * Opens the project's packages (src_bidopenpackage rows, billid the project, id the package;
     * all of them when packageIds is null) as the opening bill of the entity srcBillType asks:
     * the technical bids for open type "1", the business bids for "2", both for any other; first
     * the project's open control must allow it. Then sets the project's open status. The context
     * reports whether it was opened.
     */
    public static ExtPluginContext autoOpenByOpenType(String srcBillType, long projectId, String openType,
            Set<Long> packageIds) {
        ExtPluginContext result = new ExtPluginContext();
        result.setProjectId(projectId);
        // For example, "1" opens only technical bids, "2" only business bids, and null or "3"
        // opens both.
        boolean tec = !"2".equals(openType);
        boolean biz = !"1".equals(openType);
        // The control is checked as "tecopen" whenever technical bids open, even when business
        // bids open too; "bizopen" is checked only for type "2".
        PdsOpenControlContext control = PdsOpenControlFacade.openControlValidate(
                BusinessDataServiceHelper.loadSingle(projectId, "src_project"), tec ? "tecopen" : "bizopen", projectId,
                srcBillType, null);
        // On refusal nothing is saved and the project's status is left as it was.
        if (!control.isSucced()) {
            result.setSucced(false);
            result.setMessage(control.getMessage().toString());
            return result;
        }
        QFilter filter = new QFilter("billid", "=", projectId);
        // Null means every package of the project.
        if (packageIds != null) {
            filter.and("id", "in", packageIds);
        }
        DynamicObject[] openObjs = BusinessDataServiceHelper.load("src_bidopenpackage", "id", filter.toArray());
        for (DynamicObject openObj : openObjs) {
            if (tec) {
                openObj.set("istecopen", "1");
                openObj.set("tecopendate", TimeServiceHelper.now());
                openObj.set("tecopenuser", RequestContext.get().getCurrUserId());
            }
            if (biz) {
                openObj.set("isbizopen", "1");
                openObj.set("bizopendate", TimeServiceHelper.now());
                openObj.set("bizopenuser", RequestContext.get().getCurrUserId());
            }
        }
        // Saved first, because the status below is read back from the stored rows.
        SaveServiceHelper.save(openObjs);
        // The status is taken from all the project's packages, not only those opened now.
        setProjectOpenStatus(projectId);
        return result;
    }

    /** Pushes the score tasks as {@link #pushScoreTask(IFormView, DynamicObject, String, List, String)} with the operation "pushscore". */
    public static void pushScoreTask(IFormView view, DynamicObject billObj, String openType, List<Long> packageIds) {
        pushScoreTask(view, billObj, openType, packageIds, "pushscore");
    }

    /**
     * Pushes the score tasks of the bill's project (sharing its id): for each package (with open
     * type "allopen" also the package, package.id, of every opening row src_bidopenpackage whose
     * technical or business bid is open; else those given) a
     * task to be scored (src_scoretask: project, package, scorer, bizstatus) for each scorer of
     * the project's scorer task bill (src_scorertask, its entryentity rows' scorer) that has none;
     * then runs the operation on that bill.
     */
    public static void pushScoreTask(IFormView view, DynamicObject billObj, String openType, List<Long> packageIds,
            String operationKey) {
        // The scorer task bill shares the project's id.
        long projectId = SrmCommonUtil.getPkValue(billObj);
        DynamicObject scorerTask = BusinessDataServiceHelper.loadSingle(projectId, "src_scorertask");
        // With no scorer task bill, no task is pushed and the operation does not run.
        if (scorerTask == null) {
            return;
        }
        // A copy, so the caller's list is left as it is and repeated ids collapse.
        Set<Long> packages = new HashSet<>(packageIds);
        if ("allopen".equals(openType)) {
            // A package counts as opened when either of its bids is open.
            QFilter opened = new QFilter("billid", "=", projectId)
                    .and(new QFilter("istecopen", "=", "1").or("isbizopen", "=", "1"));
            QueryServiceHelper.query("src_bidopenpackage", "package.id", opened.toArray())
                    .forEach(row -> packages.add(row.getLong("package.id")));
        }
        List<DynamicObject> tasks = new ArrayList<>();
        for (long packageId : packages) {
            for (DynamicObject row : scorerTask.getDynamicObjectCollection("entryentity")) {
                QFilter taskFilter = new QFilter("project", "=", projectId).and("package", "=", packageId)
                        .and("scorer", "=", row.getLong("scorer.id"));
                // A task already stored for this project, package and scorer is skipped, so
                // running again pushes only the missing ones.
                if (!QueryServiceHelper.exists("src_scoretask", taskFilter.toArray())) {
                    DynamicObject task = BusinessDataServiceHelper.newDynamicObject("src_scoretask");
                    task.set("project", projectId);
                    task.set("package", packageId);
                    task.set("scorer", row.get("scorer"));
                    task.set("bizstatus", SrmScoreStatusEnum.TOBESCORE.getValue());
                    tasks.add(task);
                }
            }
        }
        // All new tasks are saved together before the operation; nothing is saved when none are
        // new.
        SaveServiceHelper.save(tasks.toArray(new DynamicObject[0]));
        // Runs even when no new task was pushed.
        OperationServiceHelper.executeOperate(operationKey, "src_scorertask", new DynamicObject[] {scorerTask},
                OperateOption.create());
    }

    /**
     * Sets the project's open status (openstatus) from its packages: all opened when each has its
     * technical and business bids open, technical or business opened when each has that one open,
     * not opened otherwise (and with no packages).
     */
    public static void setProjectOpenStatus(long projectId) {
        DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId, "src_project");
        if (project == null) {
            return;
        }
        DynamicObjectCollection packages = QueryServiceHelper.query("src_bidopenpackage", "istecopen,isbizopen",
                new QFilter("billid", "=", projectId).toArray());
        // allMatch is true on an empty list, so the isEmpty check is what makes a project with no
        // packages not opened.
        boolean tec = !packages.isEmpty() && packages.stream().allMatch(row -> "1".equals(row.getString("istecopen")));
        boolean biz = !packages.isEmpty() && packages.stream().allMatch(row -> "1".equals(row.getString("isbizopen")));
        // For example, two packages, both technical bids open and one business bid open, give
        // technical opened.
        BidOpenStatusEnums status = tec && biz ? BidOpenStatusEnums.OPEN : tec ? BidOpenStatusEnums.TECOPEN
                : biz ? BidOpenStatusEnums.BIZOPEN : BidOpenStatusEnums.NOOPEN;
        project.set("openstatus", status.getValue());
        SaveServiceHelper.save(new DynamicObject[] {project});
    }
}
