package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Extension parameters of a configuration row (pds_flowconfig, pds_validatorconfig, ...): its
 * paramentry rows, each a parameter key (paramkey) and value (paramvalue).
 */
public class ExtParameterUtils {

    /** The parameter of the configuration row with this id, for the given bill; the default when unset. */
    public static Object getExtParameterValueById(String entityName, Object configId, String paramKey,
            Object defaultValue, Object billId) {
        // A null id returns the default without any load.
        DynamicObject config = configId == null ? null : BusinessDataServiceHelper.loadSingle(configId, entityName);
        return config == null ? defaultValue : getExtParameterValueByObj(config, paramKey, defaultValue);
    }

    /** The parameter of the configuration row with this number; the default when unset. */
    public static Object getExtParameterValueByNumber(String entityName, String number, String paramKey,
            Object defaultValue) {
        // Only id and paramentry are loaded, which is all getExtParameterValueByObj reads.
        DynamicObject config = BusinessDataServiceHelper.loadSingle(entityName, "id,paramentry",
                new QFilter("number", "=", number).toArray());
        return config == null ? defaultValue : getExtParameterValueByObj(config, paramKey, defaultValue);
    }

    /** The parameter held by the row itself; the default when unset. */
    public static Object getExtParameterValueByObj(DynamicObject config, String paramKey, Object defaultValue) {
        for (DynamicObject param : config.getDynamicObjectCollection("paramentry")) {
            // The first row with the key and a non-null value wins. A row with the key but no
            // value is passed over, so a later row with the same key can still supply it.
            if (paramKey.equals(param.getString("paramkey")) && param.get("paramvalue") != null) {
                return param.get("paramvalue");
            }
        }
        return defaultValue;
    }

    public static boolean convertToBoolen(Object value) {
        // true for true, "1" and "true" in any case; anything else, including null, is false.
        return PdsCommonUtils.object2Boolean(value);
    }
}
