package kd.scm.common.util;

import kd.bos.dataentity.utils.StringUtils;

/**
 * The configuration of the outside systems the application talks to, kept in the application's
 * parameters (scm_appparameter, see ParamUtil): the outside ERP (EAS) is configured when the
 * sourcing application's parameter "easurl", the ERP's address, is set.
 */
public class ApiConfigUtil {

    /** Whether the outside ERP (EAS) is configured. */
    public static boolean hasEASConfig() {
        // An unset parameter and a blank address both count as not configured.
        return StringUtils.isNotBlank(ParamUtil.getParamObj("0DUM2+6E41IA", "easurl"));
    }
}
