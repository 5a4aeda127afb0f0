package kd.scm.src.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.SrmCommonUtil;

/**
 * Helpers of the suppliers' quote bills (tnd_quotebill: project, supplier, turns, billstatus); a
 * quote counts as given once its bill is audited.
 */
public class SrcQuoteUtil {

    /** Whether a supplier has quoted on the project of this bill (a project flow bill shares the project's id). */
    public static boolean isSupplierQuoted(DynamicObject billObj) {
        QFilter filter = new QFilter("project", "=", SrmCommonUtil.getPkValue(billObj)).and("billstatus", "=",
                BillStatusEnum.AUDIT.getVal());
        return QueryServiceHelper.exists("tnd_quotebill", filter.toArray());
    }
}
