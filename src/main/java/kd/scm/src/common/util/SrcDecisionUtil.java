package kd.scm.src.common.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Helpers of a project's decision (src_decision, sharing the project's id).
 */
public class SrcDecisionUtil {

    /**
     * Deletes the log of the default values that the decision's fields were given while it was
     * being made (src_defaultvaluelog rows, project the project), once the decision is audited.
     */
    public static void deleteDefaultvauleLog(long projectId) {
        // Every log row of the project is deleted, whatever field it covers; a project with no
        // rows deletes nothing.
        DeleteServiceHelper.delete("src_defaultvaluelog", new QFilter("project", "=", projectId).toArray());
    }
}
