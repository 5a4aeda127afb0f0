package kd.scm.pds.common.opencontrol;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Helpers of the open control of a project: see {@link PdsOpenControlFacade}.
 */
public class PdsOpenControlUtils {

    /** The members of the context's bill (its entryentity rows: bizrole, bidder) by business role id. */
    public static Map<Long, List<DynamicObject>> getBizRoleMap(PdsOpenControlContext context) {
        return context.getBillObj().getDynamicObjectCollection("entryentity").stream()
                .filter(row -> row.getLong("bizrole.id") != 0)
                .collect(Collectors.groupingBy(row -> row.getLong("bizrole.id")));
    }
}
