package kd.scm.pds.common.change;

import java.io.Serializable;

import kd.scm.pds.common.extplugin.IExtendPlugin;

/**
 * A handling of a change bill: applies the change (or acts after it is applied) and answers with
 * the log of what it did.
 */
public interface IDataHandleService extends IExtendPlugin, Serializable {

    /**
     * A failed result stops the later handlings; its log is still gathered.
     */
    HandleResult handle(HandleEvent handleEvent);
}
