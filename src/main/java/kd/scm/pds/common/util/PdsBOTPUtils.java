package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;

/**
 * Conversion (push) of bills through the host's conversion service: from the context's source
 * bills (sourceBill, sourceObjs) to its target entity (targetBill), or of one bill.
 */
public class PdsBOTPUtils {

    /** Where initPushArgs keeps the push arguments in the context's paramMap2. */
    private static final String PUSH_ARGS = "pushargs";

    /** Prepares the push of the context's source bills to its target entity. */
    public static void initPushArgs(ExtPluginContext context) {
        // The arguments are kept in paramMap2 for doConvertService to read, so this must run first
        // on the same context.
        context.getParamMap2().put(PUSH_ARGS, pushArgs(context.getSourceBill(), context.getTargetBill(),
                context.getSourceObjs()));
    }

    /**
     * Pushes as initPushArgs prepared: the converted (unsaved) bills become the context's
     * targetObjs; a failure leaves the context not succeeded with the conversion's message.
     */
    public static void doConvertService(ExtPluginContext context) {
        ConvertOperationResult result = ConvertServiceHelper.push((PushArgs) context.getParamMap2().get(PUSH_ARGS));
        // succed is set on both outcomes, so a successful push clears an earlier failure.
        context.setSucced(result.isSuccess());
        if (result.isSuccess()) {
            // The targets are only loaded with their references here, not saved; saving them is
            // left to later steps.
            context.setTargetObjs(result.loadTargetDataObjects(BusinessDataServiceHelper::loadRefence,
                    EntityMetadataCache.getDataEntityType(context.getTargetBill())));
        } else {
            context.setMessage(result.getMessage());
        }
    }

    /**
     * Pushes one bill to the target entity and saves what it gives, each target taking the default
     * values. The map holds "succed", "message" and "targetObj" (the saved targets).
     */
    public static Map<String, Object> pushBill(String sourceBill, String targetBill, DynamicObject sourceObj,
            Map<String, Object> defaultValue) {
        Map<String, Object> resultMap = new HashMap<>();
        // These defaults mean an early return after a failed push reports not succeeded, with no
        // targets.
        resultMap.put("succed", Boolean.FALSE);
        resultMap.put("targetObj", null);
        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs(sourceBill, targetBill,
                Collections.singletonList(sourceObj)));
        if (!result.isSuccess()) {
            resultMap.put("message", result.getMessage());
            return resultMap;
        }
        List<DynamicObject> targets = result.loadTargetDataObjects(BusinessDataServiceHelper::loadRefence,
                EntityMetadataCache.getDataEntityType(targetBill));
        if (defaultValue != null) {
            // Defaults go onto each target before the save, so they are validated and stored too.
            // A key the conversion already filled is overwritten.
            targets.forEach(target -> defaultValue.forEach(target::set));
        }
        OperationResult saveResult = SaveServiceHelper.saveOperate(targetBill, targets.toArray(new DynamicObject[0]),
                OperateOption.create());
        StringBuilder message = new StringBuilder();
        // Each error is followed by a tab. A clean save leaves the message empty.
        saveResult.getAllErrorOrValidateInfo().forEach(error -> message.append(error.getMessage()).append('\t'));
        resultMap.put("succed", saveResult.isSuccess());
        resultMap.put("message", message.toString());
        // The targets are returned only when the save succeeded.
        resultMap.put("targetObj", saveResult.isSuccess() ? targets : null);
        return resultMap;
    }

    /** The push of the source bills (their ids as the selected rows) to the target entity, with its report. */
    private static PushArgs pushArgs(String sourceBill, String targetBill, List<DynamicObject> sourceObjs) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(sourceBill);
        pushArgs.setTargetEntityNumber(targetBill);
        // The conversion report is built so that a failed push carries a message.
        pushArgs.setBuildConvReport(true);
        List<ListSelectedRow> rows = new ArrayList<>();
        for (DynamicObject sourceObj : sourceObjs) {
            ListSelectedRow row = new ListSelectedRow();
            // Only the primary key is given, so each source is selected as a whole bill.
            row.setPrimaryKeyValue(sourceObj.getPkValue());
            rows.add(row);
        }
        pushArgs.setSelectedRows(rows);
        return pushArgs;
    }
}
