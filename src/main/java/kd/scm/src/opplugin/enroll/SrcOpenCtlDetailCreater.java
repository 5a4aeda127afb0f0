/*
 * When an auto-published enrollment succeeds, reloads the project. If its projectf7 settings
 * enable bid-opening control, it creates the control details for src_selectsupplier through
 * PdsOpenControlFacade; failures are only logged.
 */
package kd.scm.src.opplugin.enroll;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.enroll.IPdsEnrollHandler;
import kd.scm.pds.common.enroll.PdsEnrollContext;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.opencontrol.PdsOpenControlFacade;

/**
 * 生成开标明细信息 
 */
public class SrcOpenCtlDetailCreater implements IPdsEnrollHandler{

	private static final long serialVersionUID = 1L;
	
	@Override
	public void process(PdsEnrollContext context) {
		if (context.isAutoPublish() && context.isSucced()) {
			try {
				CreateOpenCtlDetail(context);
			} catch (Exception e) {
				logErrorMessage(context, e, null);
			}
		}
		
	}
	
	/**
	 * 项目启用开标控制时生成开标控制明细
	 * 
	 * @param context
	 */
	public void CreateOpenCtlDetail(PdsEnrollContext context) {
		DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(context.getProjectId(), "src_project");
		context.setProjectObj(projectObj);
		// The reloaded project replaces both project and bill in the shared context, so anything
		// reading the bill afterwards gets the project instead of the enrollment bill.
		context.setBillObj(projectObj);
		// Projects without open control stop here, after the context has already been changed.
		if (!context.getBillObj().getBoolean("projectf7.isopencontrol")) {
			return;
		}
		ExtPluginContext extContext = new ExtPluginContext();
		extContext.setProjectId(context.getProjectId());
		extContext.setProjectObj(context.getProjectObj());
		extContext.setBillObj(context.getBillObj());
		extContext.setEntityId("src_selectsupplier");
		PdsOpenControlFacade.createControlDetail(extContext);
	}

}
