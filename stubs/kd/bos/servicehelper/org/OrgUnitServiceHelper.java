package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.store.DataStore;

/**
 * Stand-in for the host platform's organization service: the root organization is the bos_org row
 * without a parent (0 when there is none).
 */
public class OrgUnitServiceHelper {

    public static long getRootOrgId() {
        for (DynamicObject org : DataStore.select("bos_org", null)) {
            if (org.get("parent") == null) {
                return org.getLong("id");
            }
        }
        return 0L;
    }
}
