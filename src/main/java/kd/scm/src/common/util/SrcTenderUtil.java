package kd.scm.src.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.SrmCommonUtil;

/**
 * Helpers of the suppliers' tender bills (tnd_tenderbill: project, supplier, billstatus); a tender
 * counts as given once its bill is audited.
 */
public class SrcTenderUtil {

    /** Whether a supplier has tendered on the project of this bill (a project flow bill shares the project's id). */
    public static boolean isSupplierTendered(DynamicObject billObj) {
        QFilter filter = new QFilter("project", "=", SrmCommonUtil.getPkValue(billObj)).and("billstatus", "=",
                BillStatusEnum.AUDIT.getVal());
        return QueryServiceHelper.exists("tnd_tenderbill", filter.toArray());
    }
}
