package kd.scm.pds.common.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * The application's pool of loaded objects (schemes, templates and the plug-in instances their
 * rows name), kept by key (such as "src_scheme|S01", "src_scheme_42" or a plug-in's class name)
 * so that each is loaded once; an object that is changed or deleted is removed, and loaded again
 * on its next use.
 */
public class PdsObjectPools {

    private static final Map<String, Object> POOL = new ConcurrentHashMap<>();

    /** The object pooled under the key; the loader makes it when the pool has none. */
    public static Object getInstance(String key, Supplier<Object> loader) {
        // computeIfAbsent runs the loader at most once for each key, even when threads ask at
        // once. A loader that returns null pools nothing, so the next call loads again.
        return POOL.computeIfAbsent(key, name -> loader.get());
    }

    /** Removes the object pooled under the key (none for a null key). */
    public static void removeInstance(String key) {
        // ConcurrentHashMap rejects a null key, so a null key is skipped here rather than passed
        // to remove.
        if (key != null) {
            POOL.remove(key);
        }
    }

    /** Removes the plug-in instances that the entry rows name (their pluginname). */
    public static void removeEntryInstance(DynamicObjectCollection rows) {
        if (rows != null) {
            for (DynamicObject row : rows) {
                removeInstance(row.getString("pluginname"));
            }
        }
    }
}
