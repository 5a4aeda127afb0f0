package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.store.DataStore;

/**
 * Stand-in for the host platform's attachment service: the saved attachments of a bill's panel are
 * the bos_attachment rows naming the form (fbilltype), the bill (finterid) and the panel (fattachmentpanel).
 */
public class AttachmentServiceHelper {

    /** The attachments as maps of their fields; a referenced row (the creator, say) stands as its name. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey,
            boolean includeTemporary) {
        QFilter filter = new QFilter("fbilltype", "=", formId).and("finterid", "=", pkId)
                .and("fattachmentpanel", "=", attachKey);
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (DynamicObject row : DataStore.select("bos_attachment", filter.toArray())) {
            Map<String, Object> attachment = new LinkedHashMap<>();
            row.fields().forEach((name, value) -> attachment.put(name,
                    value instanceof DynamicObject ? ((DynamicObject) value).getString("name") : value));
            attachments.add(attachment);
        }
        return attachments;
    }
}
