/*
 * After a list is unaudited, removes its component package data, and for quick-purchase source
 * classes also its bid materials, then saves all the entities at once.
 */
package kd.scm.src.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.src.common.util.SrcPurListUtil;
import kd.scm.src.common.util.SrcQuickPurUtil;

public class SrcPurListUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // sourceclass is read below to pick out quick purchases; managetype is loaded for the
        // entities passed to the utilities.
        fieldKeys.add("sourceclass");
        fieldKeys.add("managetype");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();
        for(DynamicObject obj : objs){
            // 删除清单组件包信息
            SrcPurListUtil.deletePurlistCompPackage(obj);
            if(SrcQuickPurUtil.isQuickPurchase(obj.getDynamicObject("sourceclass"))){
                // 快速寻源时删除标的物料
                SrcPurListUtil.deleteBidMaterial(obj);
            }

        }
        // Persists, in one call, the changes the delete helpers made to the entities in memory.
        SaveServiceHelper.save(objs);
    }
}
