package kd.scm.pds.common.opencontrol;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;

/**
 * Helpers of the open control of a project: see {@link PdsOpenControlFacade}.
 */
public class PdsOpenControlUtils {

    /** The members of the context's bill (its entryentity rows: bizrole, bidder) by business role id. */
    public static Map<Long, List<DynamicObject>> getBizRoleMap(PdsOpenControlContext context) {
        // Rows with no role (id 0) are dropped. Within a role, members keep their entry order.
        return context.getBillObj().getDynamicObjectCollection("entryentity").stream()
                .filter(row -> row.getLong("bizrole.id") != 0)
                .collect(Collectors.groupingBy(row -> row.getLong("bizrole.id")));
    }

    /** Deletes the project's member encryption details (pds_encryptdetail). */
    public static void deleteEncryptDetail(ExtPluginContext context) {
        // Every encryption detail of the project goes, across all schemes and bill entities.
        DeleteServiceHelper.delete("pds_encryptdetail", new QFilter("project", "=", context.getProjectId()).toArray());
    }

    /** Deletes the project's supplier encryption details (pds_supencryptdetail). */
    public static void deleteSupEncryptDetail(ExtPluginContext context) {
        // Matched on the project alone, as for the member details.
        DeleteServiceHelper.delete("pds_supencryptdetail", new QFilter("project", "=", context.getProjectId()).toArray());
    }

    /** Deletes the project's opening details (pds_bidopendetail), of the opening bill's entity only when one is given. */
    public static void deleteBidOpenDetail(ExtPluginContext context, String bizObject) {
        QFilter filter = new QFilter("project", "=", context.getProjectId());
        // A null bizObject deletes every opening detail of the project, the aptitude ones
        // included.
        if (bizObject != null) {
            filter.and("bizobject", "=", bizObject);
        }
        DeleteServiceHelper.delete("pds_bidopendetail", filter.toArray());
    }
}
