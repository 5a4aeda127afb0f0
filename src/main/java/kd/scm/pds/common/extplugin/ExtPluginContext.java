package kd.scm.pds.common.extplugin;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * What the extension handlers work on (the bill) and report (success and message).
 */
public class ExtPluginContext {

    private DynamicObject billObj;
    private boolean succed = true;
    private String message;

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

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
