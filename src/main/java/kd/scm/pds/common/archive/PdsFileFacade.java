package kd.scm.pds.common.archive;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * The files of a sourcing project kept on the bill that holds them (a bill sharing the project's
 * id): gathering lists the attachments uploaded to the project's bills (bos_attachment rows whose
 * finterid is the project's id) as the bill's file rows (fileentry: formid, attachkey, name,
 * attachment); archiving marks the gathered files and the bill archived (isarchived, archiver,
 * archivedate).
 */
public class PdsFileFacade {

    /** Gathers the project's files into the bill, in place of those gathered before; fails when it has none. */
    public static void fileGather(PdsFileContext context) {
        DynamicObject billObj = context.getBillObj();
        String entity = billObj.getDataEntityType().getName();
        // The holding bill's own attachments are left out by form. The filter works only because
        // the holding bill and the project share an id.
        DynamicObjectCollection files = QueryServiceHelper.query("bos_attachment", "id,fbilltype,fattachmentpanel,name",
                new QFilter("finterid", "=", SrmCommonUtil.getPkValue(billObj)).and("fbilltype", "!=", entity).toArray());
        // Failing here returns before anything is cleared, so the rows gathered before stay as
        // they were.
        if (files.isEmpty()) {
            fail(context, ResManager.loadKDString("项目没有可归集的文件。", "PdsFileFacade_0", "scm-pds-common"));
            return;
        }
        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("fileentry");
        // Gathering again replaces every row, including rows already archived.
        rows.clear();
        for (DynamicObject file : files) {
            DynamicObject row = rows.addNew();
            row.set("formid", file.get("fbilltype"));
            row.set("attachkey", file.get("fattachmentpanel"));
            row.set("name", file.get("name"));
            // The row points at the attachment by its id; the file itself is not copied.
            row.set("attachment", file.getLong("id"));
            row.set("isarchived", false);
        }
        // Gathering again resets the bill's archived mark, so it must be archived again.
        billObj.set("isarchived", false);
        PdsCommonUtils.saveDynamicObjects(billObj);
    }

    /** Archives the files gathered into the bill; fails when none are gathered. */
    public static void fileArchive(PdsFileContext context) {
        DynamicObject billObj = context.getBillObj();
        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("fileentry");
        // An empty entry fails without saving, so the bill is left untouched.
        if (rows.isEmpty()) {
            fail(context, ResManager.loadKDString("没有已归集的文件，请先归集文件。", "PdsFileFacade_1", "scm-pds-common"));
            return;
        }
        rows.forEach(row -> row.set("isarchived", true));
        billObj.set("isarchived", true);
        // Archiver and date are those of this call; archiving again overwrites them.
        billObj.set("archiver", RequestContext.get().getCurrUserId());
        billObj.set("archivedate", TimeServiceHelper.now());
        PdsCommonUtils.saveDynamicObjects(billObj);
    }

    private static void fail(PdsFileContext context, String message) {
        context.setSucced(false);
        context.getMessage().append(message);
    }
}
