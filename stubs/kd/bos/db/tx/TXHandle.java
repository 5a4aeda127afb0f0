package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.store.DataStore;

/**
 * Stand-in for the host platform's transaction handle (see {@link TX}): what is written to the
 * store while it is open is undone when it closes marked for rollback. A handle that joined an
 * outer transaction passes its rollback on to that one.
 */
public class TXHandle implements AutoCloseable {

    private final TXHandle outer;
    private final Map<String, Map<Object, DynamicObject>> snapshot;
    private boolean rollback;

    TXHandle(TXHandle outer) {
        this.outer = outer;
        this.snapshot = outer == null ? DataStore.snapshot() : null;
    }

    public void markRollback() {
        if (outer != null) {
            outer.markRollback();
        } else {
            rollback = true;
        }
    }

    @Override
    public void close() {
        if (outer == null) {
            TX.closed(this);
            if (rollback) {
                DataStore.restore(snapshot);
            }
        }
    }
}
