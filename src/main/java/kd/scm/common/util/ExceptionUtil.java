package kd.scm.common.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * Helpers of the errors an operation reports.
 */
public class ExceptionUtil {

    /** The messages of the errors, one a line, in their order. */
    public static String getErrorInfoDetails(List<OperateErrorInfo> errors) {
        // An empty list gives empty text; a null message shows as "null".
        return errors.stream().map(OperateErrorInfo::getMessage).collect(Collectors.joining("\n"));
    }
}
