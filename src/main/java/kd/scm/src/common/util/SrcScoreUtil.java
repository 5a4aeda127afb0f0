package kd.scm.src.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.SrmScoreStatusEnum;

/**
 * Helpers of the score tasks of a project's technical assessment (src_scoretaskf7: project,
 * package, indextype, bizstatus; an index of base type 2 is a business one, types 4 and 7 are
 * never scored, bizstatus E a task taken out).
 */
public class SrcScoreUtil {

    /**
     * Each opening package of the projects (src_bidopenpackage: billid the project) not yet
     * technically assessed whose technical score tasks are all scored, and that has some, becomes
     * assessed (istecassess "1", with the date).
     */
    public static void setPackageStatus(Set<Long> projectIds) {
        // An empty set returns before any query, so nothing is loaded or saved.
        if (projectIds.isEmpty()) {
            return;
        }
        List<DynamicObject> assessed = new ArrayList<>();
        for (DynamicObject packageObj : BusinessDataServiceHelper.load("src_bidopenpackage", "billid,package,istecassess",
                new QFilter("billid", "in", projectIds).and("istecassess", "!=", "1").toArray())) {
            QFilter taskFilter = new QFilter("project", "=", packageObj.getLong("billid"))
                    .and("package", "=", packageObj.getLong("package.id")).and("bizstatus", "!=", "E")
                    .and("indextype.basetype", "!=", "2").and("indextype.basetype", "!=", "4")
                    .and("indextype.basetype", "!=", "7");
            // A package with no counted tasks is never marked assessed; the second check looks for
            // any counted task of the package that is not yet scored.
            if (QueryServiceHelper.exists("src_scoretaskf7", taskFilter.toArray()) && !QueryServiceHelper
                    .exists("src_scoretaskf7", taskFilter.and("bizstatus", "!=", SrmScoreStatusEnum.SCORED.getValue()).toArray())) {
                packageObj.set("istecassess", "1");
                packageObj.set("tecassessdate", TimeServiceHelper.now());
                assessed.add(packageObj);
            }
        }
        // All marked packages are saved in one call; when none qualify the array is empty.
        SaveServiceHelper.save(assessed.toArray(new DynamicObject[0]));
    }
}
