/*
 * After a bid-open participation bill is audited, this handler triggers automatic opening for the
 * project in project.id, using the bill's srcbilltype and opentype. It then copies the success
 * flag and message from the facade's result into the context, so the caller sees the outcome.
 */
package kd.scm.src.opplugin.audithandle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;

/**
 * 开标参加单审核后自动开标
 * 
 */
public class SrcBidOpenApplyAudit implements IExtPluginHandler {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        DynamicObject billObj = context.getBillObj();
        ExtPluginContext result = SrcBidOpenFacade.autoOpenByOpenType(billObj.getString("srcbilltype"),
                billObj.getLong("project.id"), billObj.getString("opentype"), null);
        context.setSucced(result.isSucced());
        context.setMessage(result.getMessage());
    }
}
