package kd.bos.permission.api;

import java.util.List;

/**
 * Stand-in for the host platform's answer to which organizations a user has permission on: all of
 * them, or the listed ones.
 */
public interface HasPermOrgResult {

    boolean hasAllOrgPerm();

    List<Long> getHasPermOrgs();
}
