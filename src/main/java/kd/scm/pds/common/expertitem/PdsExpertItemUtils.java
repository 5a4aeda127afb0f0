package kd.scm.pds.common.expertitem;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * The log of the updates that audited bills (evaluations, awards, punishments) make to experts:
 * each log row (src_expertupdatelog) holds the expert, the operation, the time and the expert's
 * updatable items as they stood before.
 */
public class PdsExpertItemUtils {

    /** The items of an expert that audited bills update. */
    private static final String[] ITEMS = {"srcbilltype", "evaluate", "expertaward", "expertpunish", "evaluatedate",
        "evaluatetype", "period", "evaluatefrom", "evaluateto", "evaluatescore", "evaluategrade", "pausefrom",
        "pauseto", "enable"};

    /**
     * Logs each expert in turn, and each log row is saved in its own call.
     */
    public static void expertUpdateLog(DynamicObject[] expertObjs, String operationKey) {
        for (DynamicObject expertObj : expertObjs) {
            expertUpdateLog(expertObj, operationKey);
        }
    }

    /**
     * Logs the expert's items as they are. On "audit" that is before the bill updates them; on
     * "unaudit" the expert then gets back the items that its latest audit log kept.
     */
    public static void expertUpdateLog(DynamicObject expertObj, String operationKey) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("src_expertupdatelog");
        PdsCommonUtils.setPrimaryKey(log);
        log.set("expert", expertObj);
        log.set("operation", operationKey);
        log.set("logtime", TimeServiceHelper.now());
        // The items are copied before any restore below, so an unaudit log keeps the items as the
        // audit left them.
        for (String item : ITEMS) {
            log.set(item, expertObj.get(item));
        }
        if ("unaudit".equals(operationKey)) {
            // Only audit logs are restored from. The one with the highest id is taken as the
            // latest.
            QFilter auditLogs = new QFilter("expert", "=", expertObj.getPkValue()).and("operation", "=", "audit");
            DynamicObjectCollection last = QueryServiceHelper.query("src_expertupdatelog", "id", auditLogs.toArray(),
                    "id desc", 1);
            // With no audit log to restore from, the expert keeps its current items.
            if (!last.isEmpty()) {
                DynamicObject auditLog = BusinessDataServiceHelper.loadSingle(last.get(0).get("id"), "src_expertupdatelog");
                for (String item : ITEMS) {
                    // The items are set only on the given object. This method saves the log alone,
                    // so the caller must save the expert.
                    expertObj.set(item, auditLog.get(item));
                }
            }
        }
        PdsCommonUtils.saveDynamicObjects(log);
    }
}
