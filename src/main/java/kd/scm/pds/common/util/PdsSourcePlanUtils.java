package kd.scm.pds.common.util;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The sourcing plan of a project (src_sourceplan, sharing the project's id): one entryentity row a
 * business node of its flow (biznode, a pds_biznode row whose bizobject is the node's entity) with
 * what actually happened there: when it began and ended (actbegindate, actenddate), whether it is
 * finished (isfinish) and the bill that did it (billid, billentity).
 */
public class PdsSourcePlanUtils {

    /**
     * Records on the plan's row of the node (a business node id, or the entity of the node's bill)
     * its begin and end, finished or not (then without an end), the bill, and the other values
     * given; nothing when the project has no plan or the plan no such row.
     */
    public static void updatePlan(long projectId, Object node, Date beginDate, Date endDate, boolean isFinished,
            long billId, String billEntity, Map<String, Object> values) {
        // The plan shares the project's id. With no plan, nothing is recorded or saved.
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(projectId, "src_sourceplan");
        if (plan == null) {
            return;
        }
        for (DynamicObject row : plan.getDynamicObjectCollection("entryentity")) {
            // A String node is matched with the bizobject of the row's business node. Any other
            // node is turned into a long and matched with the node id. Every matching row is
            // updated, not just the first.
            if (node instanceof String ? node.equals(row.getString("biznode.bizobject"))
                    : row.getLong("biznode.id") == PdsCommonUtils.object2Long(node)) {
                row.set("actbegindate", beginDate);
                // An unfinished node gets its end date cleared, whatever endDate is.
                row.set("actenddate", isFinished ? endDate : null);
                row.set("isfinish", isFinished);
                row.set("billid", billId);
                row.set("billentity", billEntity);
                // The extra values are set last, so a key naming one of the fields above overrides
                // it.
                if (values != null) {
                    values.forEach(row::set);
                }
            }
        }
        // Saved even when no row matched.
        SaveServiceHelper.save(new DynamicObject[] {plan});
    }
}
