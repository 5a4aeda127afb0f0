package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.store.DataStore;

/**
 * Stand-in for the host platform's transaction handle: closing it after markRollback puts the
 * data store back as it was when the transaction began.
 */
public class TXHandle implements AutoCloseable {

    private final Map<String, Map<Object, DynamicObject>> begin = DataStore.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            DataStore.restore(begin);
        }
    }
}
