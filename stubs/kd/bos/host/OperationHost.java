package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.store.DataStore;

/**
 * Part of the host platform's stand-in: runs an operation on bills as the host does. The plug-in
 * names its fields, adds its validators; the validators run (a bill with an error leaves the
 * operation); the plug-in may cancel before the transaction; inside the transaction the operation's
 * own effect is applied (undone when the transaction fails); then the plug-in's after event runs.
 */
public final class OperationHost {

    private OperationHost() {
    }

    public static OperationResult execute(String entity, String operationKey, DynamicObject[] bills,
            AbstractOperationServicePlugIn plugin, List<AbstractValidator> registered, OperateOption option) {
        OperationResult result = new OperationResult();
        // The bills as stored at the start: fields a plug-in stores for a bill itself meanwhile are kept.
        Map<Object, DynamicObject> loaded = new HashMap<>();
        for (DynamicObject bill : bills) {
            loaded.put(bill.getPkValue(), DataStore.get(entity, bill.getPkValue()));
        }
        plugin.initialize(EntityMetadataCache.getDataEntityType(entity), result, option);
        plugin.onPreparePropertys(new PreparePropertysEventArgs());
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
        plugin.onAddValidators(addValidators);
        List<AbstractValidator> validators = new ArrayList<>(addValidators.getValidators());
        validators.addAll(registered);

        List<DynamicObject> valid = new ArrayList<>(Arrays.asList(bills));
        for (AbstractValidator validator : validators) {
            ExtendedDataEntity[] extended = new ExtendedDataEntity[valid.size()];
            for (int i = 0; i < extended.length; i++) {
                extended[i] = new ExtendedDataEntity(valid.get(i));
            }
            validator.initialize(operationKey, extended, option);
            validator.validate();
            Set<Object> failed = new HashSet<>();
            for (OperateErrorInfo error : validator.getErrors()) {
                result.getAllErrorOrValidateInfo().add(error);
                if (error.getLevel() == ErrorLevel.Error || error.getLevel() == ErrorLevel.FatalError) {
                    failed.add(error.getPkValue());
                }
            }
            valid.removeIf(bill -> failed.contains(bill.getPkValue()));
        }
        if (valid.size() < bills.length) {
            result.setSuccess(false);
        }
        if (valid.isEmpty()) {
            return result;
        }
        DynamicObject[] dataEntities = valid.toArray(new DynamicObject[0]);
        BeforeOperationArgs before = new BeforeOperationArgs(operationKey, dataEntities);
        plugin.beforeExecuteOperationTransaction(before);
        if (before.isCancel()) {
            result.setSuccess(false);
            result.setMessage(before.getCancelMessage());
            return result;
        }
        Map<String, Map<Object, DynamicObject>> snapshot = DataStore.snapshot();
        try {
            plugin.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, dataEntities));
            for (DynamicObject bill : dataEntities) {
                DataStore.keepStoredChanges(bill, loaded.get(bill.getPkValue()));
            }
            OperationResult effect = OperationServiceHelper.executeOperate(operationKey, entity, dataEntities, option);
            result.getSuccessPkIds().addAll(effect.getSuccessPkIds());
            plugin.endOperationTransaction(new EndOperationTransactionArgs(operationKey, dataEntities));
        } catch (RuntimeException e) {
            DataStore.restore(snapshot);
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            return result;
        }
        try {
            plugin.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, dataEntities));
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }
}
