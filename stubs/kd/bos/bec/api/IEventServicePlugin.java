package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

/**
 * Stand-in for the host platform's business event service plug-in: the host's event service
 * calls it with each event raised for its subscription.
 */
public interface IEventServicePlugin {

    Object handleEvent(KDBizEvent event);
}
