package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stand-in for the host platform's transactions over the in-memory data store: a transaction
 * handle remembers the store as it was when it began; one marked for rollback puts the store back
 * when it is closed. {@link #required()} joins the transaction open on this thread, if any;
 * {@link #requiresNew()} always begins one of its own.
 */
public final class TX {

    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    /** Joins the transaction open on this thread (a rollback marks that one), else begins one. */
    public static TXHandle required() {
        TXHandle outer = OPEN.get().peek();
        return outer == null ? begin() : new TXHandle(outer);
    }

    /** Begins a transaction of its own. */
    public static TXHandle requiresNew() {
        return begin();
    }

    private static TXHandle begin() {
        TXHandle handle = new TXHandle(null);
        OPEN.get().push(handle);
        return handle;
    }

    static void closed(TXHandle handle) {
        OPEN.get().remove(handle);
    }
}
