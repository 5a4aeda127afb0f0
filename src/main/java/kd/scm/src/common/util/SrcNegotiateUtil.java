package kd.scm.src.common.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

/**
 * Helpers of a sourcing project's negotiation bills (src_negotiatebill: project, billstatus,
 * isquotebidopen).
 */
public class SrcNegotiateUtil {

    /**
     * Checks the project's negotiation: true while some of its negotiation bills has not had its
     * quotes opened yet. Only audited bills count unless includeUnAudited is set.
     */
    public static boolean checkNegIsEnd(long projectId, boolean includeUnAudited) {
        // A bill with isquotebidopen "0" has unopened quotes, and any such bill keeps the
        // negotiation running.
        QFilter filter = new QFilter("project", "=", projectId).and("isquotebidopen", "=", "0");
        if (!includeUnAudited) {
            // Without this condition, a draft bill whose quotes are still unopened also keeps the
            // negotiation running.
            filter.and("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        }
        return QueryServiceHelper.exists("src_negotiatebill", filter.toArray());
    }
}
