/*
 * Audit operation plugin for prequalification bills that runs extension handlers in two phases.
 * For each bill it builds its own ExtPluginContext holding the bill, the bill's primary key as the
 * project id, the entity name and the operation key. Inside the transaction that context goes to
 * the handlers registered under this class's simple name. After the transaction it goes to the
 * handlers registered under the simple name of ISrcAptitudeAuditAfterHandler. Handlers run in the
 * order the factory returns them.
 */
package kd.scm.src.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.src.opplugin.audithandle.ISrcAptitudeAuditAfterHandler;

/**
 * 资格预审审核操作插件入口，在事务中及操作后分别调用扩展插件进行业务处理
 */
public class SrcAptitudeAuditServiceOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        // The project, the type fields and the template entry columns are loaded so they are
        // present on the bills given to the handlers.
        List<String> fields = args.getFieldKeys();
        fields.add("project");
        fields.add("suppliertype");
        fields.add("aptitudetype");
        fields.add("managetype");
        fields.add("tendertype");
        fields.add("tplentry");
        fields.add("tplentry.tmp_component");
        fields.add("tplentry.tmp_bizobject");
        fields.add("tplentry.tmp_template");
        fields.add("tplentry.srctplid");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] billObjs = args.getDataEntities();
        for (DynamicObject billObj : billObjs) {
            ExtPluginContext context = new ExtPluginContext();
            context.setBillObj(billObj);
            // The bill's own primary key is stored as the project id.
            context.setProjectId(SrmCommonUtil.getPkValue(billObj));
            context.setEntityId(billObj.getDataEntityType().getName());
            context.setOperationKey(args.getOperationKey());
            this.doAuditOperation(context);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        DynamicObject[] billObjs = args.getDataEntities();
        for (DynamicObject billObj : billObjs) {
            ExtPluginContext context = new ExtPluginContext();
            context.setBillObj(billObj);
            context.setProjectId(SrmCommonUtil.getPkValue(billObj));
            context.setEntityId(billObj.getDataEntityType().getName());
            context.setOperationKey(args.getOperationKey());
            this.afterAuditHandle(context);
        }
    }

    /**
     * The handler lookup runs once for each bill, and each handler processes that bill's context.
     */
    private void afterAuditHandle(ExtPluginContext context) {
        List<IExtPluginHandler> handlers = ExtPluginFactory.getInstance()
            .getExtPluginInstancesSingle(ISrcAptitudeAuditAfterHandler.class.getSimpleName(), null);
        for (IExtPluginHandler handler : handlers) {
            handler.process(context);
        }
    }

    private void doAuditOperation(ExtPluginContext context) {
        List<IExtPluginHandler> handlers = ExtPluginFactory.getInstance()
            .getExtPluginInstancesSingle(SrcAptitudeAuditServiceOp.class.getSimpleName(), null);
        for (IExtPluginHandler handler : handlers) {
            handler.process(context);
        }
    }
}
