package kd.scm.common.helper.datahandle;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;

/**
 * A data-handling action, one step of a configured data-handling task: it runs on the request's
 * context and reports in its result map ("succed", "message"); throwException ends it (and the
 * task) with the map's message.
 */
public abstract class AbstractPurDataHandleAction {

    protected PurDataHandleContext context;
    protected Map<String, Object> resultMap = new HashMap<>();

    /** Runs the action in the context; its result map tells how it went. */
    public Map<String, Object> execute(PurDataHandleContext context) {
        // The context is set before doExecute, because subclasses read it there.
        this.context = context;
        // Success and an empty message are set first, so doExecute only needs to change them when
        // it fails.
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message", "");
        doExecute();
        return resultMap;
    }

    public abstract void doExecute();

    /** Ends the action as failed, with the result map's message. */
    protected void throwException() {
        // The map is marked failed before the throw, so a caller holding it sees the failure; a
        // null message becomes empty text.
        resultMap.put("succed", Boolean.FALSE);
        Object message = resultMap.get("message");
        throw new KDBizException(message == null ? "" : message.toString());
    }
}
