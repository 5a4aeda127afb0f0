/*
 * After purchase list audits complete, refreshes each list's standard component entries and
 * creates supplier data from the source list when issourcesupplier is set. It then saves all the
 * audited entities in one call.
 */
package kd.scm.src.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.src.common.util.SrcPurListUtil;

/**
 * 寻源清单审核后操作
 *
 */
public class SrcPurListAuditOp extends AbstractOperationServicePlugIn {
    /**
     * 重写预处理属性
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // These keys are loaded so they are present on the entities handed to SrcPurListUtil;
        // issourcesupplier is also read directly below.
        final List<String> fields = e.getFieldKeys();
        fields.add("ismultipackage");
        fields.add("template");
        fields.add("managetype");
        fields.add("purdecision");
        fields.add("scene");
        fields.add("org");
        fields.add("billdate");
        fields.add("isitemsupplier");
        fields.add("issourcesupplier");
    }


    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        final DynamicObject[] objs = e.getDataEntities();
        
        for (DynamicObject obj : objs) {

            // 更新寻源清单标准组件信息
            SrcPurListUtil.updatePurListEntry(obj);

            boolean isSourceSup = obj.getBoolean("issourcesupplier");
            if(isSourceSup) {
                SrcPurListUtil.createSupDataBySourceList(obj);
            }
        }
        // The utility calls change the entities in memory; this single save persists them after
        // the audit transaction has finished.
        SaveServiceHelper.save(objs);

    }
}
