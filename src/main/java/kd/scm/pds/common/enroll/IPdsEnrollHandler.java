package kd.scm.pds.common.enroll;

import kd.bos.logging.BizLog;
import kd.scm.pds.common.extplugin.IExtendPlugin;

/**
 * A handler of a supplier's enrolment (or of the recommendation on a project): the handlers
 * registered under a number run in order on one enrolment context; each looks at the context's
 * success itself, so a failure stops none of them.
 */
public interface IPdsEnrollHandler extends IExtendPlugin {

    void process(PdsEnrollContext context);

    /**
     * Marks the enrolment failed with the message (or, when there is none, the exception's) and
     * logs it.
     */
    default void logErrorMessage(PdsEnrollContext context, Exception e, String message) {
        // This only marks the context; later handlers still run and must check its success
        // themselves.
        context.setSucced(false);
        // With no message and no exception either, the text is "null".
        context.setMessage(message != null ? message : String.valueOf(e));
        BizLog.log(getClass().getSimpleName() + ": " + context.getMessage());
    }
}
