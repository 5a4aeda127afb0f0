/*
 * Removes cached scheme objects from PdsObjectPools for the entities being operated on and for the
 * rows that PdsCommonUtils.getPreviousObjs returns for them. This drops any cache entry keyed by
 * either set's number or id. The number field is loaded in onPreparePropertys because
 * removeInstance builds keys from it.
 */
package kd.scm.src.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.pds.common.entity.PdsObjectPools;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 方案：清除对象池缓存
 *
 */
public class SrcSchemeClearPoolOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("number");

    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        final DynamicObject[] objs = e.getDataEntities();
        final DynamicObject[] rows = PdsCommonUtils.getPreviousObjs(objs);
        for (DynamicObject row : rows) {
            this.removeInstance(row);
        }
        for (DynamicObject obj : objs) {
            this.removeInstance(obj);
        }

    }

    private void removeInstance(final DynamicObject obj) {
        // Clears four keys per object, two separators each for number and id: number S01 and id 42
        // give src_scheme|S01, src_scheme|42, src_scheme_S01 and src_scheme_42.
        final String number = obj.getString("number");
        final String pkId = String.valueOf(obj.getPkValue());
        PdsObjectPools.removeInstance("src_scheme|" + number);
        PdsObjectPools.removeInstance("src_scheme|" + pkId);
        PdsObjectPools.removeInstance("src_scheme_" + number);
        PdsObjectPools.removeInstance("src_scheme_" + pkId);
    }

}
