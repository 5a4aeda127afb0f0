package kd.scm.pds.common.attach;

import java.util.Collections;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * Helpers of saved attachments: the bos_attachment rows of a bill, by its form (fbilltype), its id
 * (finterid) and its attachment panel (fattachmentpanel).
 */
public class AttachmentUtils {

    /**
     * Copies the saved attachments of the source form's bills onto the target bill of the target
     * form, each copy in the given panel, or in its own panel when none is given.
     */
    public static void cloneAttachments(String srcFormId, Set<String> srcBillIds, String targetFormId,
            DynamicObject targetObj, String attachKey) {
        QFilter filter = new QFilter("fbilltype", "=", srcFormId).and("finterid", "in", srcBillIds);
        // Every header field is loaded, so the copy keeps all of the source's values.
        DynamicObject[] attachments = BusinessDataServiceHelper.load("bos_attachment",
                DynamicObjectUtil.getSelectfields("bos_attachment", false), filter.toArray());
        for (DynamicObject attachment : attachments) {
            // Each copy is saved on its own, one save per attachment; the source rows are not
            // changed.
            DynamicObject copy = copyAttachment(attachment);
            copy.set("fbilltype", targetFormId);
            copy.set("finterid", targetObj.getPkValue());
            // Only null keeps the source's panel; any other value, even an empty one, is set as
            // given.
            if (attachKey != null) {
                copy.set("fattachmentpanel", attachKey);
            }
            PdsCommonUtils.saveDynamicObjects(copy);
        }
    }

    /** A copy of the attachment row, of its entity, with every field but a new id; not saved yet. */
    public static DynamicObject copyAttachment(DynamicObject attachment) {
        DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(attachment.getDataEntityType().getName());
        PdsCommonUtils.copyDynamicObjectValue(attachment, copy, DynamicObjectUtil.getDynamicAllProperties(attachment),
                Collections.emptySet(), -1);
        // The new key is set after the values are copied, so it replaces the id copied from the
        // source.
        PdsCommonUtils.setPrimaryKey(copy);
        return copy;
    }

    /**
     * Whether the attachments an attachment field's rows name (fbasedataid) are lasting ones: with
     * no temporary store beside the data store, an attachment lasts once it is a saved row, and one
     * that is not (an upload that was never kept) can't be made so, which gives false.
     */
    public static boolean convertTempAttachments(DynamicObjectCollection attachRows) {
        for (DynamicObject row : attachRows) {
            DynamicObject attachment = row.getDynamicObject("fbasedataid");
            // A row with no attachment, or whose attachment is not stored, ends the check at once
            // with false.
            if (attachment == null || !QueryServiceHelper.exists(attachment.getDataEntityType().getName(),
                    attachment.getPkValue())) {
                return false;
            }
        }
        // An empty collection gives true.
        return true;
    }
}
