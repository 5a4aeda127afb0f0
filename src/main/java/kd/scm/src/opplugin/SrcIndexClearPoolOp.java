/*
 * Removes cached pool entries for index definitions when the operation's transaction begins. The
 * previously stored versions returned by PdsCommonUtils.getPreviousObjs and the current entities
 * both go through removeInstance. Keys built from both old and new values are therefore dropped.
 */
package kd.scm.src.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.entity.PdsObjectPools;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * <h3>项目指标定义—删除-清理缓存</h3>
 * <p>项目指标定义—删除-清理缓存</p>
 *
 */
public class SrcIndexClearPoolOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The plugin name must be loaded, because removeInstance builds three of its cache keys
        // from it.
        e.getFieldKeys().add("pluginname");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] objs = e.getDataEntities();
        // Stored versions are purged too, so a changed plugin name still has the keys built from
        // its old value removed.
        DynamicObject[] rows = PdsCommonUtils.getPreviousObjs(objs);
        for (DynamicObject row : rows) {
            removeInstance(row);
        }
        for (DynamicObject obj : objs) {
            removeInstance(obj);
        }
    }

    private void removeInstance(DynamicObject obj) {
        String entityName = obj.getDataEntityType().getName();
        // Up to five keys are cleared for each object: the entity name joined to the primary key
        // with '|' or '_', the bare plugin name, and the entity name joined to the plugin name
        // with either separator.
        PdsObjectPools.removeInstance(PdsCommonUtils.buildString(entityName, "|", SrmCommonUtil.getPkValue(obj)));
        PdsObjectPools.removeInstance(PdsCommonUtils.buildString(entityName, "_", SrmCommonUtil.getPkValue(obj)));
        String pluginName = obj.getString("pluginname");
        PdsObjectPools.removeInstance(pluginName);
        PdsObjectPools.removeInstance(PdsCommonUtils.buildString(entityName, "|", pluginName));
        PdsObjectPools.removeInstance(PdsCommonUtils.buildString(entityName, "_", pluginName));
    }
}
