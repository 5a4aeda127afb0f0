package kd.scm.pds.common.archive;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * What one gathering or archiving of a project's files works on (the bill that holds the files,
 * sharing the project's id) and how it went: whether it succeeded, and why not.
 */
public class PdsFileContext {

    private DynamicObject billObj;
    /**
     * True from the start; a run only changes it when it fails.
     */
    private boolean succed = true;
    /**
     * Messages are appended with no separator, so several failures on one context run together.
     */
    private final StringBuilder message = new StringBuilder();

    public DynamicObject getBillObj() {
        return billObj;
    }

    public void setBillObj(DynamicObject billObj) {
        this.billObj = billObj;
    }

    public boolean isSucced() {
        return succed;
    }

    public void setSucced(boolean succed) {
        this.succed = succed;
    }

    public StringBuilder getMessage() {
        return message;
    }
}
