/*
 * Creates open control details for the context's project through PdsOpenControlFacade. It does so
 * only when a src_project_base record with that id exists and has isopencontrol set; otherwise it
 * returns with no effect.
 */
package kd.scm.src.opplugin.audithandle;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.opencontrol.PdsOpenControlFacade;

public class SrcOpenControlDetailCreater implements IExtPluginHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		QFilter qfilter = new QFilter("id", "=", context.getProjectId());
		qfilter.and("isopencontrol", "=", true);
		
		if(!QueryServiceHelper.exists("src_project_base", qfilter.toArray()))
		{
			return;
		}
		
		PdsOpenControlFacade.createControlDetail(context);
	}

}
