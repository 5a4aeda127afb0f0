/*
 * After a project audit, passes the context's bill object to SrcProjectUtil.createExtObj, with no
 * checks or handling of a result.
 */
package kd.scm.src.opplugin.audithandle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.src.common.util.SrcProjectUtil;

public class SrcProjectAuditCreateExtData implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        DynamicObject billObj = context.getBillObj();
        SrcProjectUtil.createExtObj(billObj);
    }
}
