package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;

/**
 * Helpers of the qualification (资审) stage of a purchase or sourcing project.
 */
public class PdsAptitudeUtils {

    /**
     * Whether the qualification bid of the bill's project (sharing its id) has been opened: some
     * of its packages' opening rows (src_bidopenpackage, billid) has the flag openField (e.g.
     * "isaptopen") set.
     */
    public static boolean isOpenApt(DynamicObject billObj, String openField) {
        // The flag is compared with "1". One package with it set is enough to count the bid as
        // opened.
        QFilter filter = new QFilter("billid", "=", SrmCommonUtil.getPkValue(billObj)).and(openField, "=", "1");
        return QueryServiceHelper.exists("src_bidopenpackage", filter.toArray());
    }
}
