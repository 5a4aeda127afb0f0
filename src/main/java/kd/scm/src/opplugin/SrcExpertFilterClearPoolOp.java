/*
 * Evicts cached expert filter scheme entries from PdsObjectPools when the operation's transaction
 * begins. Keys are removed for both the objects returned by PdsCommonUtils.getPreviousObjs and the
 * current records, so a cached entry under either set's number or id is dropped. Each record also
 * has its entry rows passed to removeEntryInstance.
 */
package kd.scm.src.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.pds.common.entity.PdsObjectPools;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 专家筛选方案-清空缓存插件
 *
 */
public class SrcExpertFilterClearPoolOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        super.onPreparePropertys(e);
        // The number is loaded because it forms part of the cache keys; the entry plugin name is
        // loaded with the entry rows passed to removeEntryInstance.
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("entryentity.pluginname");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        DynamicObject[] objs = e.getDataEntities();

        DynamicObject[] rows = PdsCommonUtils.getPreviousObjs(objs);
        for (DynamicObject row : rows) {
            this.removeInstance(row);
        }

        for (DynamicObject obj : objs) {
            this.removeInstance(obj);
        }

    }

    private void removeInstance(DynamicObject obj) {

        // Each record clears four keys: the "src_expertscheme|" and "src_expertscheme_" prefixes,
        // each combined with the number and with the id.
        PdsObjectPools.removeInstance("src_expertscheme|" + obj.getString("number"));
        PdsObjectPools.removeInstance("src_expertscheme|" + obj.getString("id"));
        // 专家清单
        PdsObjectPools.removeInstance("src_expertscheme_" + obj.getString("number"));
        PdsObjectPools.removeInstance("src_expertscheme_" + obj.getString("id"));

        DynamicObjectCollection rows = obj.getDynamicObjectCollection("entryentity");
        PdsObjectPools.removeEntryInstance(rows);
    }
}
