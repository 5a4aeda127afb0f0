/*
 * Before the audit transaction runs, looks up the data handling setting numbered
 * srcregexpertaudit. If it exists, sends one request per audited entity to the pbd
 * PurDataHandleService. Each request is a PurDataHandleArgs serialized to JSON that names the
 * setting, the entity's id and type name, and executeresult as the field that receives the result.
 * Without the setting nothing is dispatched and the audit proceeds.
 */
package kd.scm.src.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.datahandle.PurDataHandleArgs;

public class SrcRegExpertAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
    }
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        String configNumber = "srcregexpertaudit";
        // Only the id is queried, and the setting's number ties it to this operation.
        DynamicObject config = QueryServiceHelper.queryOne("pbd_srmdatasetting", "id", new QFilter[]{new QFilter("number", "=", configNumber)});
        if (config != null) {
            Long configId = config.getLong("id");
            for(DynamicObject data : dataEntities) {
                    PurDataHandleArgs purDataHandleArgs = new PurDataHandleArgs();
                    purDataHandleArgs.setSourceBillType(configNumber);
                    purDataHandleArgs.setTaskConfigId(configId);
                    // The id is sent as a string; the entity type name set below tells the service
                    // which bill type that id belongs to.
                    purDataHandleArgs.setSourceBillId(data.getPkValue().toString());
                    purDataHandleArgs.setSourceBillResultFiled("executeresult");
                    purDataHandleArgs.setSourceBillkey(data.getDynamicObjectType().getName());
                    String dataHandleArgs = SerializationUtils.toJsonString(purDataHandleArgs);
                    doDispatchService(dataHandleArgs);

            }
        }
    }

    private void doDispatchService(String dataHandleArgs) {
        // Calls doPurDataHandle of the scm/pbd service by name, with the JSON as its single
        // argument, once for each entity.
        DispatchServiceHelper.invokeBizService("scm", "pbd", "PurDataHandleService", "doPurDataHandle",
                new Object[] {dataHandleArgs});
    }
}
