package kd.scm.pds.common.util;

import java.util.Date;

import kd.scm.common.util.DateUtil;

/**
 * Dates of sourcing bills.
 */
public class SrcDateUtils {

    /** The greatest date a deadline holds, standing for "no deadline" (9999-12-31 23:59:59). */
    public static Date getMaxDate() {
        // Each call parses the string into a new Date.
        return DateUtil.string2date("9999-12-31 23:59:59", "yyyy-MM-dd HH:mm:ss");
    }
}
