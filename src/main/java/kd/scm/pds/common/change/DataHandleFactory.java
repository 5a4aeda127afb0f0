package kd.scm.pds.common.change;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The handling of a change bill: runs the handlings that apply the change (given by the
 * application) in order on one event, gathering their logs, and stops at the first that fails.
 */
public abstract class DataHandleFactory {

    private final HandleEvent handleEvent;

    protected DataHandleFactory(DynamicObject obj) {
        // One event is shared by every handling, so parameters or changes one makes are seen by
        // the next.
        this.handleEvent = new HandleEvent(obj);
    }

    public HandleEvent getHandleEvent() {
        return handleEvent;
    }

    /** The handlings that apply the change, in the order they run. */
    protected abstract List<IDataHandleService> getHandleServices();

    /** The gathered log of the handlings; a failure with its message when one fails. */
    public HandleResult handle() {
        HandleResult all = new HandleResult();
        for (IDataHandleService service : getHandleServices()) {
            HandleResult result = service.handle(handleEvent);
            // Logs are gathered before the success check, so the failing handling's log is kept
            // too.
            all.getHandLogList().addAll(result.getHandLogList());
            if (!result.isSuccess()) {
                all.setSuccess(false);
                all.setMessage(result.getMessage());
                // Handlings after the first failure do not run, and those before it are not
                // undone.
                break;
            }
        }
        return all;
    }
}
