/*
 * After a successful enrollment, updates the apply node of the project's sourcing plan with the
 * span from the project's creation time to the current time.
 */
package kd.scm.src.opplugin.enroll;

import java.util.Date;

import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pds.common.enroll.IPdsEnrollHandler;
import kd.scm.pds.common.enroll.PdsEnrollContext;
import kd.scm.pds.common.enums.PdsBizNodeEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.util.PdsSourcePlanUtils;

/**
 * 报名成功后更新寻源计划内容
 */
public class SrcEnrollSourcePlanHandler implements IPdsEnrollHandler{

	private static final long serialVersionUID = 1L;

	@Override
	public void process(PdsEnrollContext args) {
		if (args.isSucced()) {
			// Only the project id and object are copied into the plan context, and
			// updateSourcePlan reads nothing else.
			ExtPluginContext context = new ExtPluginContext();
			context.setProjectId(args.getProjectId());
			context.setProjectObj(args.getProjectObj());
			
			try {
				updateSourcePlan(context);
			} catch (Exception e) {
				logErrorMessage(args, e, null);
			}
		}
	}

	/**
	 * 更新报名环节的寻源计划
	 * 
	 * @param context
	 */
	public void updateSourcePlan(ExtPluginContext context) {
		long projectId = context.getProjectId();
		Date beginDate = context.getProjectObj().getDate("createtime");
		Date endDate = TimeServiceHelper.now();
		PdsSourcePlanUtils.updatePlan(projectId, PdsBizNodeEnums.APPLY.getId(), beginDate, endDate, true, 0L, null, null);
	}

}
