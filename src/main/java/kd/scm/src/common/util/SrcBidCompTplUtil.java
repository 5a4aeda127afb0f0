package kd.scm.src.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;

/**
 * Helpers of a sourcing project's flow: the project (src_project, whose id its node bills share)
 * lists its nodes' entities in entrymainflow.bizobject and, below them, entrysubflow.subbizobject.
 */
public class SrcBidCompTplUtil {

    /** Whether the flow of the bill's project has a main or sub node of that entity. */
    public static boolean hasNode(DynamicObject billObj, String nodeEntity) {
        QFilter nodeFilter = new QFilter("entrymainflow.bizobject", "=", nodeEntity)
                .or("entrymainflow.entrysubflow.subbizobject", "=", nodeEntity);
        return QueryServiceHelper.exists("src_project",
                new QFilter[] {new QFilter("id", "=", SrmCommonUtil.getPkValue(billObj)), nodeFilter});
    }

    /**
     * Whether the bill's own node of the flow that the bill holds (its entrymainflow rows) needs an
     * audit of its own: a main node (bizobject) does, a sub node (subbizobject) when subisaudit is
     * set; a bill that is no node of its flow does not.
     */
    public static boolean isNeedAudit(DynamicObject billObj) {
        String entityName = billObj.getDataEntityType().getName();
        for (DynamicObject node : billObj.getDynamicObjectCollection("entrymainflow")) {
            if (entityName.equals(node.getString("bizobject"))) {
                return true;
            }
            for (DynamicObject subNode : node.getDynamicObjectCollection("entrysubflow")) {
                if (entityName.equals(subNode.getString("subbizobject"))) {
                    return subNode.getBoolean("subisaudit");
                }
            }
        }
        return false;
    }
}
