package kd.bos.db;

import kd.bos.store.DataStore;

/**
 * Stand-in for the host platform's database access: new primary keys from the data store.
 */
public class DB {

    /** A new long primary key for a row of the table. */
    public static long genLongId(String tableName) {
        return DataStore.newId();
    }
}
