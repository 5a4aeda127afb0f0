package kd.bos.db.tx;

/**
 * Stand-in for the host platform's transactions: a transaction keeps the data store as it was at
 * its start and puts it back when it is marked for rollback.
 */
public class TX {

    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
