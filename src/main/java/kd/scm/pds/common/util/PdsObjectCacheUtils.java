package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads of a project's state that its bills need often.
 */
public class PdsObjectCacheUtils {

    /** The project's open status (src_project.openstatus, see BidOpenStatusEnums); null for no project. */
    public static String getProjectOpenStatus(long projectId) {
        DynamicObject project = QueryServiceHelper.queryOne("src_project", "openstatus",
                new QFilter("id", "=", projectId).toArray());
        return project == null ? null : project.getString("openstatus");
    }
}
