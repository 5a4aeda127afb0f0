package kd.scm.pds.common.util;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.SrmCommonUtil;

/**
 * Notices to suppliers (pds_noticesupplier): each is made from a bill, named by its entity
 * (srcbilltype) and id (srcbillid), and is sent to the suppliers when it is audited.
 */
public class PdsNoticeSupUtil {

    /** Whether the suppliers have a notice made from this bill, whatever its status. */
    public static boolean isNoticeSup(DynamicObject billObj) {
        // Any status counts, so a saved but unaudited notice also gives true.
        return QueryServiceHelper.exists("pds_noticesupplier", ofBill(billObj).toArray());
    }

    /** Whether a notice made from this bill has been sent (audited). */
    public static boolean isSendNoticeSup(DynamicObject billObj) {
        QFilter qfilter = ofBill(billObj);
        // ofBill builds a new filter on each call, so adding the status condition changes no other
        // filter.
        qfilter.and("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        return QueryServiceHelper.exists("pds_noticesupplier", qfilter.toArray());
    }

    /** Deletes the notices made from these bills (of the first one's entity), whatever their status. */
    public static void deleteNoticeSup(DynamicObject[] billObjs) {
        // billObjs[0] below needs at least one bill, and with none there is nothing to delete.
        if (billObjs.length == 0) {
            return;
        }
        Set<Long> ids = Arrays.stream(billObjs).map(SrmCommonUtil::getPkValue).collect(Collectors.toSet());
        // The entity is taken from the first bill only. Bills of another entity in the array match
        // no notice.
        QFilter qfilter = new QFilter("srcbilltype", "=", billObjs[0].getDataEntityType().getName());
        qfilter.and("srcbillid", "in", ids);
        DeleteServiceHelper.delete("pds_noticesupplier", qfilter.toArray());
    }

    /** The filter of the notices made from this bill. */
    private static QFilter ofBill(DynamicObject billObj) {
        // A notice names its bill by entity and id together, and both must match.
        return new QFilter("srcbilltype", "=", billObj.getDataEntityType().getName())
                .and("srcbillid", "=", SrmCommonUtil.getPkValue(billObj));
    }
}
