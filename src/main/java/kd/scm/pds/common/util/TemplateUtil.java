package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Helpers of the bill templates: a bill's component data is a row of the component's entity
 * (its key) that names the bill in parentid and the bill's entity in pentitykey.
 */
public class TemplateUtil {

    /** The data of the component of the bill with this id, or null when it has none. */
    public static DynamicObject getComponentData(String billId, String compKey) {
        return load(compKey, new QFilter("parentid", "=", billId));
    }

    /** The data of the component of the bill of that entity with this id, or null when it has none. */
    public static DynamicObject getComponentData(long billId, String entityName, String compKey) {
        return load(compKey, new QFilter("parentid", "=", billId).and("pentitykey", "=", entityName));
    }

    /** The data of the bill's component, or null when it has none. */
    public static DynamicObject getCompData(DynamicObject billObj, String compKey) {
        return getComponentData(String.valueOf(billObj.getPkValue()), compKey);
    }

    private static DynamicObject load(String compKey, QFilter filter) {
        DynamicObject row = QueryServiceHelper.queryOne(compKey, "id", filter.toArray());
        return row == null ? null : BusinessDataServiceHelper.loadSingle(row.get("id"), compKey);
    }
}
