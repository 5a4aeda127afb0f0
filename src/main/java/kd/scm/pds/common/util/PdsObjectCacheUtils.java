package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Values of a sourcing project that the application reads often.
 */
public class PdsObjectCacheUtils {

    /** The project's bid opening status (openstatus, BidOpenStatusEnums); null when there is no such project. */
    public static String getProjectOpenStatus(long projectId) {
        // Each call queries the project afresh and reads only openstatus. An id with no project
        // gives null, not an exception.
        DynamicObject project = QueryServiceHelper.queryOne("src_project", "openstatus",
                new QFilter("id", "=", projectId).toArray());
        return project == null ? null : project.getString("openstatus");
    }
}
