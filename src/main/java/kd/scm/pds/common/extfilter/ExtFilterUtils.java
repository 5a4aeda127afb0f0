package kd.scm.pds.common.extfilter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;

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
        // Requests and demands hold their own copy of the field, under a name ending in 2, such as
        // sourcetype2.
        if ("src_apply".equals(entityName) || "src_demand".equals(entityName)) {
            return field + "2";
        }
        // Any other bill that has a projectf7 property reads the field through its project, such
        // as projectf7.srctype.
        boolean ofProject = billObj.getDataEntityType().getProperties().stream()
                .anyMatch(property -> "projectf7".equals(property.getName()));
        return ofProject ? "projectf7." + field : field;
    }

    /**
     * Whether the handler class registered under the number applies to the context's bill: the
     * extension filters (pds_extfilter rows: number, classname, and optionally sourcetype, a
     * pds_sourcetype, and sourceflow, a pds_flowconfig) of that class and number; with none it
     * applies to every bill, else to a bill whose sourcing method and flow one of them allows (an
     * unset one allows any).
     */
    public static boolean isMatchSourceTypeAndSourceFlow(ExtPluginContext context, String className,
            String pluginNumber) {
        DynamicObjectCollection filters = QueryServiceHelper.query("pds_extfilter", "sourcetype.id,sourceflow.id",
                new QFilter("number", "=", pluginNumber).and("classname", "=", className).toArray());
        // No filter row for this class and number means the handler is not restricted.
        if (filters.isEmpty()) {
            return true;
        }
        DynamicObject billObj = context.getBillObj();
        // The bill's references are resolved only when filters exist, which spares two lookups for
        // unrestricted handlers.
        long sourceType = SrmCommonUtil.getPkValue(getBaseObjFromBillObj(billObj, getSourceTypeField(billObj)));
        long sourceFlow = SrmCommonUtil.getPkValue(getBaseObjFromBillObj(billObj, getSourceFlowField(billObj)));
        // Filter rows are alternatives, so one row that allows both the method and the flow is
        // enough. Within a row, both must hold.
        return filters.stream().anyMatch(filter -> allows(filter.getLong("sourcetype.id"), sourceType)
                && allows(filter.getLong("sourceflow.id"), sourceFlow));
    }

    private static boolean allows(long allowed, long actual) {
        // A 0 in a filter row is an unset reference and allows any value. For example, a row of
        // (0, 7) allows any method with flow 7.
        return allowed == 0 || allowed == actual;
    }
}
