package kd.scm.src.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * Helpers of a project's win rule, kept on the project (src_project): its ratio type (ratiotype)
 * tells how the winners' shares are given. Types "1" (the default) and "9" set no share ratios, so
 * the shares are typed on the decision; the other types take them from the rule's ratio rows.
 */
public class SrcWinruleUtils {

    /** Whether the decision's shares are typed by hand and so must be checked: ratio type "1" or "9". */
    public static boolean isNeedValidateOrderRatio(long projectId) {
        DynamicObject project = QueryServiceHelper.queryOne("src_project", "ratiotype",
                new QFilter("id", "=", projectId).toArray());
        String ratioType = PdsCommonUtils.object2String(project == null ? null : project.get("ratiotype"), "1");
        return "1".equals(ratioType) || "9".equals(ratioType) || ratioType.trim().isEmpty();
    }
}
