package kd.bos.host;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;

/**
 * Part of the host platform's stand-in: a form that the runner opens on a bill. Its page id is
 * made from the bill's entity and id; the views open in the session are found by that id. A
 * control whose key names an attachment panel is one, with nothing uploaded.
 */
public final class HostFormView implements IFormView, IDataModel, IPageCache {

    private static final Map<String, HostFormView> OPEN = new HashMap<>();

    private final DynamicObject bill;
    private final IFormView parent;
    private final Map<String, String> cache = new HashMap<>();

    private HostFormView(DynamicObject bill, IFormView parent) {
        this.bill = bill;
        this.parent = parent;
    }

    /** Opens a view of the bill in the session. */
    public static synchronized HostFormView open(DynamicObject bill, IFormView parent) {
        HostFormView view = new HostFormView(bill, parent);
        OPEN.put(view.getPageId(), view);
        return view;
    }

    /** Closes every view of the session. */
    public static synchronized void closeAll() {
        OPEN.clear();
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IDataModel getModel() {
        return this;
    }

    @Override
    public IFormView getView(String pageId) {
        synchronized (HostFormView.class) {
            return OPEN.get(pageId);
        }
    }

    @Override
    public String getEntityId() {
        return bill.getDataEntityType().getName();
    }

    @Override
    public String getPageId() {
        return getEntityId() + "-" + bill.getPkValue();
    }

    @Override
    public Control getControl(String key) {
        return key.startsWith("attachmentpanel") ? new AttachmentPanel() : new Control();
    }

    @Override
    public void showTipNotification(String message) {
        // This stub prints the message to standard error, whereas the platform's form view shows
        // it to the user as a tip on the page.
        System.err.println("tip: " + message);
    }

    @Override
    public IPageCache getPageCache() {
        return this;
    }

    @Override
    public String get(String key) {
        return cache.get(key);
    }

    @Override
    public void put(String key, String value) {
        cache.put(key, value);
    }

    @Override
    public DynamicObject getDataEntity() {
        return bill;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return bill;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(getEntityId());
    }
}
