/*
 * Guards direct purchase operations and tracks their business status. Before the transaction it
 * cancels any batch of more than one record, and on submit it cancels unless the record has an
 * attachment row with packfiletype "1". After the transaction, if the operation succeeded, it sets
 * bizstatus by operation key: "A" for save, unsubmit and unaudit, "B" for submit and "C" for
 * audit. It then saves all records again.
 */
package kd.scm.src.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 直接采购插件
 */
public class SrcDirectPurOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("bizstatus");
        e.getFieldKeys().add("source");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Any batch of two or more records is cancelled before any operation-specific check; a
        // single record goes on to the switch.
        if(dataEntities.length > 1){
            e.setCancelMessage(ResManager.loadKDString("请选择一条记录。","SrcDirectPurOp_0", "scm-src-opplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        switch (e.getOperationKey()) {
            case "submit":
                // The list is cleared after each record's check, so one record's attachments never
                // count toward another record.
                List<Object> attachList = new ArrayList<Object>(16);
                for (DynamicObject dynamicObject : dataEntities) {
                    DynamicObjectCollection attachEntry = dynamicObject.getDynamicObjectCollection("attachentry");
                    for (DynamicObject attach : attachEntry) {
                        attachList.add(attach.getString("packfiletype"));
                    }
                    // Only packfiletype "1" passes; attachments of other types alone still cancel
                    // the submit.
                    if (!attachList.contains("1"))
                    {
                        e.setCancelMessage(ResManager.loadKDString(
                                "请录入附件，文件类型为发票/送货单/报价单。","SrcDirectPurOp_1", "scm-src-opplugin", new Object[0]));
                        e.setCancel(true);
                    }
                    attachList.clear();

                }
                break;

        }

    }
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dynamicObject : dataEntities) {
            switch (e.getOperationKey()){
                case "save":
                    // The status is set only when the whole operation result is successful; on
                    // failure bizstatus stays unchanged.
                    if (getOperationResult().isSuccess()) {
                        dynamicObject.set("bizstatus","A");
                    }
                    break;
                case "submit":
                    if (getOperationResult().isSuccess()) {
                        dynamicObject.set("bizstatus","B");
                    }
                    break;
                case "unsubmit":
                    if (getOperationResult().isSuccess()) {
                        dynamicObject.set("bizstatus","A");
                    }
                    break;
                case "audit":
                    if (getOperationResult().isSuccess()) {
                        dynamicObject.set("bizstatus","C");
                    }
                    break;
                case "unaudit":
                    if (getOperationResult().isSuccess()) {
                        dynamicObject.set("bizstatus","A");
                    }
                    break;
            }
        }
        // The save runs after every operation key, including keys not matched above, so the
        // bizstatus set in memory is written back.
        SaveServiceHelper.save(dataEntities);
    }

}
