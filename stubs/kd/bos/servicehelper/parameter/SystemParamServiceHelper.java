package kd.bos.servicehelper.parameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.store.DataStore;

/**
 * Stand-in for the host platform's application parameters: bos_appparameter rows (appid, org,
 * paramkey, paramvalue). As from the host's cache, which keeps them as JSON, an entry value
 * (rows of referenced base data) comes back as a list of maps, a reference as a map of its id.
 */
public class SystemParamServiceHelper {

    public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        Map<String, Object> params = new HashMap<>();
        QFilter filter = new QFilter("appid", "=", appParam.getAppId()).and("org", "=", appParam.getOrgId());
        for (DynamicObject row : DataStore.select("bos_appparameter", filter.toArray())) {
            params.put(row.getString("paramkey"), cached(row.get("paramvalue")));
        }
        return params;
    }

    private static Object cached(Object value) {
        if (value instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            ((DynamicObjectCollection) value).forEach(row -> rows.add(cached(row)));
            return rows;
        }
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            if (obj.getDataEntityType() instanceof MainEntityType) {
                map.put("id", obj.getPkValue());
            } else {
                obj.fields().forEach((name, field) -> map.put(name, cached(field)));
            }
            return map;
        }
        return value;
    }
}
