package kd.scm.src.common.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.change.ValidateEvent;
import kd.scm.pds.common.change.ValidateResult;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * Helpers of a project's change bills (src_bidchange). The context's paramMap2 holds, under
 * src_bidchange, the field values of the change bill (project, template and the rest).
 */
public class SrcBidChangeUtil {

    private static final String BIDCHANGE = "src_bidchange";

    /** The project's change bill of the template that is not audited yet, or null. */
    public static DynamicObject getBidChangeBill(ExtPluginContext context) {
        Map<String, Object> values = values(context);
        // Any status other than audited matches. If several bills match, queryOne returns just one
        // of them.
        QFilter filter = new QFilter("project", "=", values.get("project")).and("template", "=", values.get("template"))
                .and("billstatus", "!=", BillStatusEnum.AUDIT.getVal());
        DynamicObject row = QueryServiceHelper.queryOne(BIDCHANGE, "id", filter.toArray());
        // Only the id is queried; the full bill is then loaded on its own.
        return row == null ? null : BusinessDataServiceHelper.loadSingle(row.get("id"), BIDCHANGE);
    }

    /** A new change bill holding the field values, saved (billstatus A). */
    public static DynamicObject createBidChangeBill(ExtPluginContext context) {
        DynamicObject changeObj = BusinessDataServiceHelper.newDynamicObject(BIDCHANGE);
        PdsCommonUtils.setPrimaryKey(changeObj);
        values(context).forEach(changeObj::set);
        // This is set after the copied values, so a billstatus held in the map is overridden.
        changeObj.set("billstatus", BillStatusEnum.SAVE.getVal());
        PdsCommonUtils.saveDynamicObjects(changeObj);
        // It is loaded again after the save so the caller gets the stored bill.
        return BusinessDataServiceHelper.loadSingle(changeObj.getPkValue(), BIDCHANGE);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> values(ExtPluginContext context) {
        // paramMap2 has to hold a map under src_bidchange for both callers above.
        return (Map<String, Object>) context.getParamMap2().get(BIDCHANGE);
    }

    // ---- The common check of a change's validations ----

    /**
     * The check every validation of a change bill starts with: the change's project (the bill's
     * project) and the change's data of the component (the event's parameter under its key); it
     * refuses when either is missing, and otherwise answers with both.
     */
    public static ValidateResult commonValidate(ValidateEvent validateEvent, String compKey) {
        ValidateResult result = new ValidateResult();
        DynamicObject projectObj = validateEvent.getObj().getDynamicObject("project");
        Object chgCompObj = validateEvent.getParams().get(compKey);
        // The project is checked first, so a bill missing both gets the project message.
        if (projectObj == null) {
            result.setSuccess(false);
            result.setMessage(ResManager.loadKDString("变更单未关联项目。", "SrcBidChangeUtil_0", "scm-src-common"));
        } else if (!(chgCompObj instanceof DynamicObject)) {
            result.setSuccess(false);
            result.setMessage(ResManager.loadKDString("变更单没有变更内容。", "SrcBidChangeUtil_1", "scm-src-common"));
        } else {
            // The project and the change data are filled in only on this branch, which callers
            // read after a passing result.
            result.setProjectObj(projectObj);
            result.setChgCompObj((DynamicObject) chgCompObj);
        }
        return result;
    }
}
