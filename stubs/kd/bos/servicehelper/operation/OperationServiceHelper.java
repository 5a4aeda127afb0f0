package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.store.DataStore;

/**
 * Stand-in for the host platform's operation service. It applies an operation's own effect to
 * the bills: save stores them; submit, unsubmit, audit and unaudit set billstatus to B, A, C and A
 * and store them; delete removes them; any other key leaves them as they are.
 */
public class OperationServiceHelper {

    /**
     * Every bill is reported as a success, and no validator or operation plug-in runs here, unlike
     * the host, whose operations run them and can fail.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        OperationResult result = new OperationResult();
        String status = null;
        switch (operationKey) {
            case "submit":
                status = "B";
                break;
            case "unsubmit":
            case "unaudit":
                status = "A";
                break;
            case "audit":
                status = "C";
                break;
            default:
                break;
        }
        for (DynamicObject bill : dataEntities) {
            if ("delete".equals(operationKey)) {
                DataStore.delete(entityNumber, Arrays.asList(bill.getPkValue()));
            } else if ("save".equals(operationKey) || status != null) {
                if (status != null) {
                    bill.set("billstatus", status);
                }
                DataStore.save(bill);
            }
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        return result;
    }

    /** The same on the bills with these ids (those not found are left out). */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks,
            OperateOption option) {
        return executeOperate(operationKey, entityNumber,
                BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(entityNumber)), option);
    }
}
