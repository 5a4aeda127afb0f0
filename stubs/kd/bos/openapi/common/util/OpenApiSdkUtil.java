package kd.bos.openapi.common.util;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.openapi.api.result.ApiSaveItemData;
import kd.bos.openapi.api.result.ApiSaveResult;
import kd.bos.openapi.api.result.ApiSaveRowErrorData;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.store.DataStore;

/**
 * Stand-in for the host platform's open API, its update API only: "/v2/APP/ENTITY/update" stores
 * the request's "data" (one row) as a row of ENTITY: an id of 0 makes a new row, another id changes
 * that row; a list of maps (base data by id) becomes a multi-select entry, one row a map, its id as
 * fbasedataid_id. A row whose number another row of the entity has, or whose id is not there, is
 * refused with its message.
 */
public class OpenApiSdkUtil {

    @SuppressWarnings("unchecked")
    public static OpenApiResult invoke(String apiUrl, Map<String, Object> requestData) {
        String[] parts = apiUrl.split("/");
        if (parts.length != 5 || !"update".equals(parts[4])) {
            return new OpenApiResult(false, null);
        }
        ApiSaveResult result = new ApiSaveResult();
        ApiSaveItemData saved = new ApiSaveItemData();
        result.getResult().add(saved);
        String error = save(parts[3], (Map<String, Object>) requestData.get("data"), saved);
        if (error != null) {
            ApiSaveRowErrorData rowError = new ApiSaveRowErrorData();
            rowError.getRowMsg().add(error);
            saved.getErrors().add(rowError);
        }
        return new OpenApiResult(error == null, result);
    }

    /** Saves the row; its error, or null. */
    @SuppressWarnings("unchecked")
    private static String save(String entity, Map<String, Object> item, ApiSaveItemData saved) {
        Object id = item.get("id");
        boolean isNew = id == null || Long.valueOf(0L).equals(Long.valueOf(id.toString()));
        DynamicObject row = isNew ? BusinessDataServiceHelper.newDynamicObject(entity) : DataStore.get(entity, id);
        if (row == null) {
            return "No " + entity + " row " + id + ".";
        }
        Object number = item.get("number");
        for (DynamicObject other : DataStore.select(entity, new QFilter("number", "=", number).toArray())) {
            if (number != null && (isNew || !other.getPkValue().equals(row.getPkValue()))) {
                return "The number " + number + " is already used.";
            }
        }
        for (Map.Entry<String, Object> field : item.entrySet()) {
            if (!"id".equals(field.getKey()) && field.getValue() instanceof List) {
                DynamicObjectCollection rows = row.getDynamicObjectCollection(field.getKey());
                rows.clear();
                for (Map<String, Object> map : (List<Map<String, Object>>) field.getValue()) {
                    DynamicObject entryRow = rows.addNew();
                    map.forEach((name, value) -> entryRow.set("id".equals(name) ? "fbasedataid_id" : name, value));
                }
            } else if (!"id".equals(field.getKey())) {
                row.set(field.getKey(), field.getValue());
            }
        }
        DataStore.save(row);
        saved.setId(String.valueOf(row.getPkValue()));
        return null;
    }
}
