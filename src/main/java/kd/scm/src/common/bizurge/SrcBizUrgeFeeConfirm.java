package kd.scm.src.common.bizurge;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * A business urging step: confirms the fees that the suppliers of the context's project object
 * have paid and that wait for confirmation (its src_payment rows, project the object's id, in
 * entrystatus submitted "B"), as confirmed ("C") by the current user now.
 */
public class SrcBizUrgeFeeConfirm implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    private static final String SUBMITTED = "B";
    private static final String CONFIRMED = "C";

    @Override
    public void process(ExtPluginContext context) {
        // Only submitted fees are taken, so fees already confirmed, or in another status, keep
        // their confirmer and date.
        QFilter filter = new QFilter("project", "=", SrmCommonUtil.getPkValue(context.getProjectObj()))
                .and("entrystatus", "=", SUBMITTED);
        // Loads just the fields set below.
        DynamicObject[] payments = BusinessDataServiceHelper.load("src_payment", "entrystatus,confirmer,confirmdate",
                filter.toArray());
        for (DynamicObject payment : payments) {
            payment.set("entrystatus", CONFIRMED);
            payment.set("confirmer", RequestContext.get().getCurrUserId());
            payment.set("confirmdate", TimeServiceHelper.now());
        }
        // Nothing is saved when no fee waits.
        SaveServiceHelper.save(payments);
    }
}
