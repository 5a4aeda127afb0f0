/*
 * Once the demand bill passes the step this handler is attached to, it looks for a pre-project
 * whose source is that bill and which is still in saved status. It reloads that pre-project in
 * full and runs its submit and then its audit operation. If no such pre-project exists, it does
 * nothing.
 */
package kd.scm.src.opplugin.audithandle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

public class SrcDemandAuditCreatePreProjectAfter implements IExtPluginHandler{

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context)
	{
		QFilter qfilter = new QFilter("source", "=", context.getBillId());
		qfilter.and(new QFilter("billstatus", "=", BillStatusEnum.SAVE.getVal()));
		
		DynamicObject billObj=QueryServiceHelper.queryOne("src_preproject", "id", qfilter.toArray());
		if(null==billObj)
		{
			return;
		}
		// The query above fetched only the id field, so the full record is reloaded before the
		// operations run. Submit has to come before audit.
		billObj=BusinessDataServiceHelper.loadSingle(billObj.getLong("id"), "src_preproject");
		
		PdsCommonUtils.doOperation(billObj, "submit");
		
		PdsCommonUtils.doOperation(billObj, "audit");
		
	}

}
