package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
 * Stand-in for the host platform's operation plug-in: the host calls these events in order around
 * an operation on a set of bills (see kd.bos.host.OperationHost).
 */
public abstract class AbstractOperationServicePlugIn {

    protected MainEntityType billEntityType;
    private OperationResult operationResult = new OperationResult();
    /** The operation's option (its variables), as getOption() gives it. */
    protected OperateOption operateOption = OperateOption.create();

    public void initialize(MainEntityType billEntityType, OperationResult operationResult, OperateOption option) {
        this.billEntityType = billEntityType;
        this.operationResult = operationResult;
        this.operateOption = option;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public OperateOption getOption() {
        return operateOption;
    }
}
