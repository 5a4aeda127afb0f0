package kd.scm.common.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * Common helpers of the supplier relationship applications.
 */
public class SrmCommonUtil {

    /** The object's id as a long; 0 for no object or no id. */
    public static long getPkValue(DynamicObject obj) {
        // A null object gives 0, so callers read 0 as "no object"; the key's conversion to long is
        // left to PdsCommonUtils.object2Long.
        return obj == null ? 0L : PdsCommonUtils.object2Long(obj.getPkValue());
    }

    /** Whether rows repeat the same values in the fields: see {@link PdsCommonUtils#isRepeatForEntry}. */
    public static Map<String, Object> isRepeatForEntry(DynamicObjectCollection rows, String... fields) {
        return PdsCommonUtils.isRepeatForEntry(rows, fields);
    }
}
