package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Application parameters: rows of scm_appparameter with the application's id (appid), the
 * parameter's key (paramkey) and its value (paramvalue).
 */
public class ParamUtil {

    /** The value of an application's parameter, or null when it is not set. */
    public static Object getParamObj(String appId, String paramKey) {
        // Only paramvalue is read, matched on both the application's id and the key.
        DynamicObject row = QueryServiceHelper.queryOne("scm_appparameter", "paramvalue",
                new QFilter("appid", "=", appId).and("paramkey", "=", paramKey).toArray());
        // A missing row gives null rather than an exception.
        return row == null ? null : row.get("paramvalue");
    }
}
