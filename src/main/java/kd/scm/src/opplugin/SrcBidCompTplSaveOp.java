/*
 * After a save commits, takes the first main flow row of each bill and passes each of its sub flow
 * rows, together with the bill, to SrcBidCompTplUtil.createOrUpdateExtObjEntry. The prepared keys
 * load the header and flow entry fields that util reads, and the parent-status validator, shared
 * with audit, runs before the save.
 */
package kd.scm.src.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.scm.src.common.util.SrcBidCompTplUtil;
import kd.scm.src.opplugin.validator.SrcBidCompTplParentStatusValidator;

/**
 * <p>招标组件维护-保存</p>
 *
 */
public class SrcBidCompTplSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("currentnodename");
		e.getFieldKeys().add("currentnode");
		e.getFieldKeys().add("source");
		e.getFieldKeys().add("bizstatus");
		e.getFieldKeys().add("createtime");
		e.getFieldKeys().add("entrymainflow.biznode");
		e.getFieldKeys().add("entrymainflow.bizobject");
		e.getFieldKeys().add("entrymainflow.extobject");
		e.getFieldKeys().add("entrymainflow.isflowchart");
		e.getFieldKeys().add("entrymainflow.flowbillstatus");
		e.getFieldKeys().add("entrymainflow.flowbizstatus");
		e.getFieldKeys().add("entrymainflow.nodename");
		e.getFieldKeys().add("entrysubflow.subbiznode");
		e.getFieldKeys().add("entrysubflow.subisaudit");
		e.getFieldKeys().add("entrysubflow.subbizobject");
		e.getFieldKeys().add("entrysubflow.subextobject");
		e.getFieldKeys().add("entrysubflow.subisflowchart");
		e.getFieldKeys().add("entrysubflow.subflowbillstatus");
		e.getFieldKeys().add("entrysubflow.subflowbizstatus");
		e.getFieldKeys().add("entrysubflow.subnodename");
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);

		DynamicObject[] objs = e.getDataEntities();
		for (DynamicObject obj : objs) {
			DynamicObjectCollection entryNodeCols = obj.getDynamicObjectCollection("entrymainflow");
			int entryNodeSize = entryNodeCols.size();
			// A bill with no main flow rows is skipped, which keeps get(0) below from failing.
			if (entryNodeSize == 0) {
				continue;
			}

			// Only the first main flow row is read; sub flow rows under any later main row are not
			// passed on here.
			DynamicObject entryNodeCol = entryNodeCols.get(0);

			DynamicObjectCollection subEntryCols = entryNodeCol.getDynamicObjectCollection("entrysubflow");

			int subEntrySize = subEntryCols.size();
			for (int j = 0; j < subEntrySize; j++) {
				DynamicObject subEntryCol = subEntryCols.get(j);
				// The last argument is 0 for every row, whatever j is.
				SrcBidCompTplUtil.createOrUpdateExtObjEntry(obj, subEntryCol, 0);
			}
		}
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// Save adds only the parent-status check; the audit validator is not added here.
		e.addValidator(new SrcBidCompTplParentStatusValidator());
	}
}
