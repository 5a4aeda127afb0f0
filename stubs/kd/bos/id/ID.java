package kd.bos.id;

import kd.bos.store.DataStore;

/**
 * Stand-in for the host platform's id generator: the next free id of the in-memory data store.
 */
public class ID {

    public static long genLongId() {
        return DataStore.newId();
    }
}
