/*
 * When a supplier filter scheme operation runs, evicts that scheme's cached entries from
 * PdsObjectPools, together with its entry rows. It evicts both the objects returned by
 * getPreviousObjs and the current bills. Keys are built from both the number and the id, each with
 * a "|" and a "_" separator.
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
 * 供应商筛选方案操作，清理缓存操作
 */
public class SrcSupplierFilterClearPoolOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// number is needed to build the cache keys, and entryentity.pluginname is loaded so the
		// entry collection is there for removeEntryInstance.
		e.getFieldKeys().add("number");
		e.getFieldKeys().add("entryentity.pluginname");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// 修改之前的
		DynamicObject[] objs = e.getDataEntities();
		// Evicting both sets means keys built from either set's number or id are cleared.
		DynamicObject[] rows = PdsCommonUtils.getPreviousObjs(objs);
		for (DynamicObject row : rows) {
			removeInstance(row);
		}

		// 修改之后的
		for (DynamicObject obj : objs) {
			removeInstance(obj);
		}
	}

	private void removeInstance(DynamicObject obj) {
		// 按编号加载
		PdsObjectPools.removeInstance("src_supplierscheme|" + obj.getString("number"));
		// 按 id 加载
		PdsObjectPools.removeInstance("src_supplierscheme|" + obj.getString("id"));
		// 按编号加载
		PdsObjectPools.removeInstance("src_supplierscheme_" + obj.getString("number"));
		// 按 id 加载
		PdsObjectPools.removeInstance("src_supplierscheme_" + obj.getString("id"));
		DynamicObjectCollection rows = obj.getDynamicObjectCollection("entryentity");
		// 清空单据体缓存
		PdsObjectPools.removeEntryInstance(rows);
	}
}
