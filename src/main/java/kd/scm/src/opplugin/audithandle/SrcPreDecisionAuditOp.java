/*
 * On audit of a pre-decision bill, copies the current award results into pre fields, and on
 * unaudit clears them. updatePurlist works on the project's purchase list rows, and
 * updateDecisionSum works on the supplier summary rows of the decision summary whose parentid is
 * this bill. Both run first. updateDecision runs only when the bill entity is src_predecision. Any
 * operation key other than audit or unaudit leaves the rows unchanged but still saves them.
 */
package kd.scm.src.opplugin.audithandle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

public class SrcPreDecisionAuditOp implements IExtPluginHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		
		updatePurlist(context);
		updateDecisionSum(context);
		
		if("src_predecision".equals(context.getBillObj().getDataEntityType().getName()))
		{
			updateDecision(context);
		}
		
	}
	
	protected void updatePurlist(ExtPluginContext context)
	{
		// The bill's id is used as the project id. The supplier > 0 condition skips rows without a
		// supplier.
		QFilter qfilter=new QFilter("project", "=", context.getBillObj().getLong("id"));
		qfilter.and("supplier",">", 0L);
		
		String selectFields="result,orderratio,cfmqty,preresult,preorderratio,precfmqty";
		DynamicObject[] rows=BusinessDataServiceHelper.load("src_purlistf7", selectFields, qfilter.toArray());
		
		if(context.getOperationKey().equals("audit"))
		{
			for(DynamicObject row:rows)
			{
				row.set("preresult", row.get("result"));
				row.set("preorderratio", row.get("orderratio"));
				row.set("precfmqty", row.get("cfmqty"));
			}
		}
		else if(context.getOperationKey().equals("unaudit"))
		{
			for(DynamicObject row:rows)
			{
				row.set("preresult", null);
				row.set("preorderratio", null);
				row.set("precfmqty", null);
			}
		}
		
		PdsCommonUtils.saveDynamicObjects(rows);
		
	}
	
	protected void updateDecisionSum(ExtPluginContext context)
	{
		// parentid is compared as a string, so the id is converted with String.valueOf.
		QFilter qfilter = new QFilter("parentid", "=",String.valueOf(context.getBillObj().getLong("id")));
		
		DynamicObject obj=QueryServiceHelper.queryOne("src_decisionsum_sup", "id", qfilter.toArray());
		// If there is no summary header, the summary rows are left alone.
		if(null==obj)
		{
			return;
		}
		
		qfilter = new QFilter("billid", "=", obj.getLong("id"));
		qfilter.and("supplier",">",0L);
		
		String selectFields="amount,orderratio,taxamount,orderratio1,preamount,preorderratio,pretaxamount,preorderratio1";
		DynamicObject[] rows=BusinessDataServiceHelper.load("src_decisionsumsup", selectFields, qfilter.toArray());
		
		if(context.getOperationKey().equals("audit"))
		{
			for(DynamicObject row:rows)
			{
				row.set("preamount", row.get("amount"));
				row.set("preorderratio", row.get("orderratio"));
				row.set("pretaxamount", row.get("taxamount"));
				row.set("preorderratio1", row.get("orderratio1"));
			}
		}
		else if(context.getOperationKey().equals("unaudit"))
		{
			for(DynamicObject row:rows)
			{
				row.set("preamount", null);
				row.set("preorderratio", null);
				row.set("pretaxamount", null);
				row.set("preorderratio1", null);
			}
		}
		
		PdsCommonUtils.saveDynamicObjects(rows);
	}
	
	public void updateDecision(ExtPluginContext context)
	{
		// Loads only three fields of the src_decision record that has the same id as this bill.
		DynamicObject billObj=BusinessDataServiceHelper.loadSingle(context.getBillId(), 
				"src_decision","sumamount,sumtaxamount,isedited");
		
		// Audit copies the totals from the pre-decision bill and clears isedited. Every other key,
		// not only unaudit, empties the totals and sets isedited.
		if(context.getOperationKey().equals("audit"))
		{
			billObj.set("sumamount", context.getBillObj().getBigDecimal("sumamount"));
			billObj.set("sumtaxamount", context.getBillObj().getBigDecimal("sumtaxamount"));
			billObj.set("isedited", false);
		}
		else
		{
			billObj.set("sumamount",null);
			billObj.set("sumtaxamount",null);
			billObj.set("isedited", true);
		}
		
		PdsCommonUtils.saveDynamicObjects(billObj);
	}

}
