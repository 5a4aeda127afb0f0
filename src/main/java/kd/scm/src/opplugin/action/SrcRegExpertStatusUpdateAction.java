/*
 * Sets the source registration bill to status C, saves it, then runs the "sendmsg" operation on
 * the same bill. doExecute turns any failure that updateStatus reports into an exception through
 * throwException.
 */
package kd.scm.src.opplugin.action;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 更新注册单状态
 */

public class SrcRegExpertStatusUpdateAction extends SrcPurDataHandleAction {
    private Log log = LogFactory.getLog(this.getClass().getName());

    @Override
    public void doExecute() {
        // updateStatus builds its own map, and assigning it to the inherited resultMap is what
        // lets throwException see the message.
        resultMap = updateStatus();
        // The "succed" flag is always present, because updateStatus sets it before anything can
        // fail.
        if (!(boolean) resultMap.get("succed")) {
            throwException();
        }
    }

    public Map<String, Object> updateStatus() {
        // Holds only "succed" and, on failure, "message".
        Map<String, Object> resultMap = new HashMap<>(2);
        try {
            resultMap.put("succed", true);
            DynamicObject sourceBill = super.getSourceData();
            // The status is saved before "sendmsg" runs, so the message operation sees the updated
            // status. If "sendmsg" fails, the save is not rolled back here and only the failure
            // flag and its message are reported.
            sourceBill.set("auditstatus", "C");

            SaveServiceHelper.save(new DynamicObject[] { sourceBill });
            OperateOption option = OperateOption.create();
            // The operation targets the bill by the key and id taken from the action's input
            // arguments, which is the same bill loaded above.
            OperationResult sendResult = OperationServiceHelper.executeOperate("sendmsg",
                    context.getInputArgs().getSourceBillkey(),
                    new Object[] { context.getInputArgs().getSourceBillId() }, option);
            if (!sendResult.isSuccess()) {
                resultMap.put("succed", false);
                resultMap.put("message", sendResult.getMessage());
            }

        } catch (Exception e) {
            // Any exception from loading, saving or the operation is caught and turned into a
            // failure result instead of being rethrown here.
            log.info(e.getMessage());
            resultMap.put("succed", false);
            resultMap.put("message", e.getMessage());
        }

        return resultMap;
    }

}
