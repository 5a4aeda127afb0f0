/*
 * Submit operation plugin for bid component templates. It loads the current node, the source and
 * the business status, plus the main-flow and sub-flow entry columns: business node, business
 * object, extension object, flowchart flag, and bill and business statuses. It then adds
 * SrcBidCompTplSubmitValidator, so these fields are present on the bills the operation validates.
 */
package kd.scm.src.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.src.opplugin.validator.SrcBidCompTplSubmitValidator;

public class SrcBidCompTpSubmitOp extends AbstractOperationServicePlugIn {
	
	
	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
		super.onPreparePropertys(e);
		e.getFieldKeys().add("currentnode");
		e.getFieldKeys().add("source");
		e.getFieldKeys().add("bizstatus");
		e.getFieldKeys().add("entrymainflow.biznode");
		e.getFieldKeys().add("entrymainflow.bizobject");
		e.getFieldKeys().add("entrymainflow.extobject");
		e.getFieldKeys().add("entrymainflow.isflowchart");
		e.getFieldKeys().add("entrymainflow.flowbillstatus");
		e.getFieldKeys().add("entrymainflow.flowbizstatus");
		e.getFieldKeys().add("entrysubflow.subbiznode");
		e.getFieldKeys().add("entrysubflow.subisaudit");
		e.getFieldKeys().add("entrysubflow.subbizobject");
		e.getFieldKeys().add("entrysubflow.subextobject");
		e.getFieldKeys().add("entrysubflow.subisflowchart");
		e.getFieldKeys().add("entrysubflow.subflowbillstatus");
		e.getFieldKeys().add("entrysubflow.subflowbizstatus");
	}
	
	/**
     * 增加校验器实现
     */
	@Override
    public void onAddValidators(AddValidatorsEventArgs e){
		super.onAddValidators(e);
		// The validator is added after the base class has handled the event.
		e.addValidator(new SrcBidCompTplSubmitValidator());
	}

}
