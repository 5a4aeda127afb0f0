package kd.bos.servicehelper.license;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.store.DataStore;

/**
 * Stand-in for the host platform's licence service, only its user-group sync: the user's licence
 * group row (lic_groupuser: user, enable) is made to follow the bos_user row's enable status.
 * No licence check is made here or left out: the stand-in has none.
 */
public class LicenseServiceHelper {

    public static void syncUserGroup(Long userId) {
        DynamicObject user = DataStore.get("bos_user", userId);
        if (user == null) {
            return;
        }
        DataStore.delete("lic_groupuser", new QFilter("user", "=", userId).toArray());
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("lic_groupuser");
        row.set("user", DynamicObject.reference(user.getDataEntityType(), userId));
        row.set("enable", user.get("enable") == null || user.getBoolean("enable"));
        DataStore.save(row);
    }
}
