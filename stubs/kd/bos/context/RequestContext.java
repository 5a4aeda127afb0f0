package kd.bos.context;

import java.net.InetAddress;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.store.DataStore;

/**
 * Stand-in for the host platform's request context: the current user (the runner's --user, a row
 * of bos_user in the data store) and the request's trace id.
 */
public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId;
    private final String traceId = UUID.randomUUID().toString();

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserName() {
        DynamicObject user = DataStore.get("bos_user", currUserId);
        return user == null ? null : user.getString("name");
    }

    public String getTraceId() {
        return traceId;
    }

    /** The address the user logged in from: the runner's own machine. */
    public String getLoginIP() {
        return InetAddress.getLoopbackAddress().getHostAddress();
    }
}
