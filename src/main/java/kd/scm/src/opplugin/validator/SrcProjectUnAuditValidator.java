/*
 * Rejects un-auditing a sourcing project that already has supplier enrollments. The check runs
 * only when the linked project's tender type and sourcing class number both equal the literals
 * below; any other combination returns without touching the result. Enrollments are found as
 * src_enrollsupplier rows whose billid equals this bill's primary key.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 反审核时已有供应商报名
 */
public class SrcProjectUnAuditValidator implements ISrcValidator{

	private static final long serialVersionUID = 1L;
	
	@Override
	public void validate(SrcValidatorData context) {
		String tenderType = context.getBillObj().getString("projectf7.tendertype");
		if(!"2".equals(tenderType)){
			return;
		}
		String sourceclass = context.getBillObj().getString("projectf7.sourceclass.number");
		if(!"C011401".equals(sourceclass)){
			return;
		}
		
		QFilter qFilters = new QFilter("billid","=",context.getBillObj().getPkValue());
		
		 boolean isExistSupplier = QueryServiceHelper.exists("src_enrollsupplier", qFilters.toArray());
		 if(isExistSupplier){
			 context.setSucced(false);
             context.setMessage(ResManager.loadKDString("该寻源项目已经有供应商报名了，不允许反审核。", "SrcProjectUnAuditValidator_0",
                     "scm-src-opplugin"));
             return;
           }
	}
}
