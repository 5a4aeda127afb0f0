package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.store.DataStore;

/**
 * Stand-in for the host platform's permission service. A role assigned to a user in an
 * organization is a perm_userrole row (user, role: a perm_role row, org, includesuborg).
 */
public class PermissionServiceHelper {

    private static final String USER_ROLE = "perm_userrole";

    /** The organizations the user has a role in; all of them when one is the root with its sub-organizations. */
    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        List<Long> orgs = new ArrayList<>();
        boolean all = false;
        for (DynamicObject row : rows(userId)) {
            Long org = row.getLong("org");
            all |= org == OrgUnitServiceHelper.getRootOrgId() && row.getBoolean("includesuborg");
            if (!orgs.contains(org)) {
                orgs.add(org);
            }
        }
        boolean hasAll = all;
        return new HasPermOrgResult() {
            public boolean hasAllOrgPerm() {
                return hasAll;
            }

            public List<Long> getHasPermOrgs() {
                return orgs;
            }
        };
    }

    /** The ids of the roles the user has, in any organization. */
    public static Set<String> getRolesByUser(Long userId) {
        Set<String> roles = new LinkedHashSet<>();
        rows(userId).forEach(row -> roles.add(row.getString("role")));
        return roles;
    }

    /**
     * Assigns (assign true) or takes away (false) the roles listed per organization; an assigned
     * role includes the sub-organizations where orgInfo says so. False when the user or a role to
     * assign is not there (nothing is then assigned).
     */
    public static boolean userAssignRole(Long userId, String orgViewType, Map<Long, List<String>> assignInfo,
            Map<Long, Boolean> orgInfo, boolean assign) {
        if (DataStore.get("bos_user", userId) == null) {
            return false;
        }
        for (Map.Entry<Long, List<String>> org : assignInfo.entrySet()) {
            for (String role : org.getValue()) {
                if (assign && DataStore.get("perm_role", role) == null) {
                    return false;
                }
            }
        }
        for (Map.Entry<Long, List<String>> org : assignInfo.entrySet()) {
            for (String role : org.getValue()) {
                QFilter filter = new QFilter("user", "=", userId).and("org", "=", org.getKey()).and("role", "=", role);
                DataStore.delete(USER_ROLE, filter.toArray());
                if (assign) {
                    DynamicObject row = BusinessDataServiceHelper.newDynamicObject(USER_ROLE);
                    row.set("user", DynamicObject.reference(EntityMetadataCache.getDataEntityType("bos_user"), userId));
                    row.set("role", DynamicObject.reference(EntityMetadataCache.getDataEntityType("perm_role"), role));
                    row.set("org", DynamicObject.reference(EntityMetadataCache.getDataEntityType("bos_org"), org.getKey()));
                    row.set("includesuborg", orgInfo != null && Boolean.TRUE.equals(orgInfo.get(org.getKey())));
                    DataStore.save(row);
                }
            }
        }
        return true;
    }

    private static List<DynamicObject> rows(long userId) {
        return DataStore.select(USER_ROLE, new QFilter("user", "=", userId).toArray());
    }
}
