package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/**
 * Stand-in for the host platform's form view: a bill shown in a form, its parent form, the other
 * pages open in the session (by page id), its controls and its page cache. Operations run by the
 * host have none; the runner opens one for a validation on request (kd.bos.host.HostFormView).
 */
public interface IFormView {

    IFormView getParentView();

    IDataModel getModel();

    /** A view open in the session, by its page id; null when none is. */
    IFormView getView(String pageId);

    String getEntityId();

    String getPageId();

    Control getControl(String key);

    void showTipNotification(String message);

    IPageCache getPageCache();
}
