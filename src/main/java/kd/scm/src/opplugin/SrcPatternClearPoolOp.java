/*
 * Removes cached sourcing-template entries as the operation's transaction begins. Both the stored
 * previous versions and the current entities pass through removeInstance, so keys built from old
 * and new numbers are dropped.
 */
package kd.scm.src.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.pds.common.entity.PdsObjectPools;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * <h3>寻源模板：删除-清理缓存</h3>
 *
 */
public class SrcPatternClearPoolOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// The template number must be loaded, because half of the cache keys are built from it.
		e.getFieldKeys().add("number");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] objs = e.getDataEntities();
		// Previous versions are cleared as well, so a template whose number changed also loses the
		// keys built from its old number.
		DynamicObject[] rows = PdsCommonUtils.getPreviousObjs(objs);
		for (DynamicObject row : rows) {
			removeInstance(row);
		}
		for (DynamicObject obj : objs) {
			removeInstance(obj);
		}
	}

	private void removeInstance(DynamicObject obj) {
		// 模板编码
		String number = obj.getString("number");
		// 模板主键ID
		String pkId = String.valueOf(obj.getPkValue());
		// The keys use the prefix src_pattern, then '|' or '_', then the number or the primary
		// key. For example, number T01 with id 42 clears src_pattern|T01, src_pattern|42,
		// src_pattern_T01 and src_pattern_42.
		PdsObjectPools.removeInstance("src_pattern|" + number);
		PdsObjectPools.removeInstance("src_pattern|" + pkId);
		PdsObjectPools.removeInstance("src_pattern_" + number);
		PdsObjectPools.removeInstance("src_pattern_" + pkId);
	}

}
