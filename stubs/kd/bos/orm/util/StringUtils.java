package kd.bos.orm.util;

/**
 * Stand-in for the host platform's string helpers of the data layer: the same helpers as
 * kd.bos.util.StringUtils.
 */
public class StringUtils extends kd.bos.util.StringUtils {
}
