package kd.scm.pds.common.extfilter;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Matching of extensions against a bill's sourcing method (pds_sourcetype) and sourcing flow
 * (pds_flowconfig).
 */
public class ExtFilterUtils {

    /**
     * The field of the bill that holds its sourcing method: sourcetype2 on requests and demands
     * (src_apply, src_demand), its project's (projectf7) on a bill of a project, else sourcetype.
     */
    public static String getSourceTypeField(DynamicObject billObj) {
        return getField(billObj, "sourcetype");
    }

    /** The field of the bill that holds its sourcing flow, found as {@link #getSourceTypeField}'s (srctype). */
    public static String getSourceFlowField(DynamicObject billObj) {
        return getField(billObj, "srctype");
    }

    /** The base data row that the bill's field (a dotted path) refers to; null when unset. */
    public static DynamicObject getBaseObjFromBillObj(DynamicObject billObj, String field) {
        return billObj.getDynamicObject(field);
    }

    private static String getField(DynamicObject billObj, String field) {
        String entityName = billObj.getDataEntityType().getName();
        if ("src_apply".equals(entityName) || "src_demand".equals(entityName)) {
            return field + "2";
        }
        boolean ofProject = billObj.getDataEntityType().getProperties().stream()
                .anyMatch(property -> "projectf7".equals(property.getName()));
        return ofProject ? "projectf7." + field : field;
    }
}
