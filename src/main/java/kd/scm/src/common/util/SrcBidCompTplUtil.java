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
}
