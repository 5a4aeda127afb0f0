package kd.scm.src.common.bidopen;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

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
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(projectId, entityName);
        if (bill != null) {
            bill.getDynamicObjectCollection("entryentity").forEach(row -> packageIds.add(row.getLong("package.id")));
        }
        return packageIds;
    }
}
