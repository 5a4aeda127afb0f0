package kd.scm.src.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.ExtParameterUtils;

/**
 * Helpers of a sourcing project's qualification review (资审).
 */
public class SrcAptitudeUtils {

    /**
     * Whether the suppliers reply to the qualification review of the bill's project (sharing its
     * id) themselves (资审协同): the flag issupplierreplyaptitude of the project's sourcing flow
     * (srctype, a pds_flowconfig row); false when unset or when there is no such project.
     */
    public static boolean isSupplierReplyAptitude(DynamicObject billObj) {
        // The bill shares its id with its project, so its own key is what looks the project up.
        long projectId = SrmCommonUtil.getPkValue(billObj);
        DynamicObject project = QueryServiceHelper.queryOne("src_project", "srctype",
                new QFilter("id", "=", projectId).toArray());
        // The false passed in applies when the flow does not set the parameter. A missing project
        // gives false without any lookup.
        return project != null && ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById(
                "pds_flowconfig", project.get("srctype"), "issupplierreplyaptitude", false, projectId));
    }
}
