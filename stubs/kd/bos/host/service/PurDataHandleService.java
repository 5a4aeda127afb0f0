package kd.bos.host.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.helper.datahandle.AbstractPurDataHandleAction;
import kd.scm.common.helper.datahandle.PurDataHandleArgs;
import kd.scm.common.helper.datahandle.PurDataHandleContext;

/**
 * Part of the host platform's stand-in: the replacement of the purchase base application's
 * data-handling service (pbd PurDataHandleService, reached through DispatchServiceHelper).
 * doPurDataHandle(args as JSON) runs the task that the args name: the pbd_srmdatasetting row
 * (taskConfigId) whose entryentity rows are its actions (actionclass, an
 * AbstractPurDataHandleAction; seq, the order). They run one after the other on the args'
 * source bill until one fails. The outcome goes into the bill's result field (the args'
 * sourceBillResultFiled): how many actions ran, or the failed action and its message. The answer
 * is the map {"succed", "message"}.
 */
public class PurDataHandleService {

    private static final Log LOG = LogFactory.getLog(PurDataHandleService.class);

    public static Map<String, Object> doPurDataHandle(String dataHandleArgs) {
        PurDataHandleArgs args = SerializationUtils.fromJsonString(dataHandleArgs, PurDataHandleArgs.class);
        Map<String, Object> result = new HashMap<>();
        result.put("succed", Boolean.TRUE);
        DynamicObject task = BusinessDataServiceHelper.loadSingle(args.getTaskConfigId(), "pbd_srmdatasetting");
        List<DynamicObject> actions = new ArrayList<>();
        if (task != null) {
            actions.addAll(task.getDynamicObjectCollection("entryentity"));
        }
        actions.sort(Comparator.comparingLong(row -> row.getLong("seq")));
        int done = 0;
        for (DynamicObject row : actions) {
            String className = row.getString("actionclass");
            try {
                AbstractPurDataHandleAction action = (AbstractPurDataHandleAction) Class.forName(className)
                        .getDeclaredConstructor().newInstance();
                action.execute(new PurDataHandleContext(args));
                done++;
            } catch (RuntimeException | ReflectiveOperationException e) {
                result.put("succed", Boolean.FALSE);
                result.put("message", className.substring(className.lastIndexOf('.') + 1) + ": " + e.getMessage());
                break;
            }
        }
        if (task == null) {
            result.put("succed", Boolean.FALSE);
            result.put("message", "No data-handling task " + args.getTaskConfigId() + ".");
        } else if (Boolean.TRUE.equals(result.get("succed"))) {
            result.put("message", done + " actions done.");
        }
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(args.getSourceBillId(), args.getSourceBillkey());
        if (bill != null) {
            bill.set(args.getSourceBillResultFiled(), result.get("message"));
            SaveServiceHelper.save(new DynamicObject[] {bill});
        }
        LOG.info(args.getSourceBillkey() + " " + args.getSourceBillId() + ": " + result.get("message"));
        return result;
    }
}
