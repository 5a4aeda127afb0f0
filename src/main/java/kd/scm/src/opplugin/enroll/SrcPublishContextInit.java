/*
 * Initializes the context for publishing to the shortlist from the project bill itself. The bill
 * serves as the project, its id and manage type are copied, and auto-publish is always switched
 * on.
 */
package kd.scm.src.opplugin.enroll;

import kd.scm.pds.common.enroll.IPdsEnrollHandler;
import kd.scm.pds.common.enroll.PdsEnrollContext;

public class SrcPublishContextInit implements IPdsEnrollHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(PdsEnrollContext context) {
		// 初始化上下文
		initEnrollContext(context);
	}

	/**
	 * 以项目单据初始化推荐入围上下文
	 * 
	 * @param context
	 */
	private void initEnrollContext(PdsEnrollContext context) {
		context.setProjectObj(context.getBillObj());

		long projectId = context.getBillObj().getLong("id"); // 项目ID
		context.setProjectId(projectId);
		
		String manageType = context.getBillObj().getString("managetype");
		context.setManageType(manageType);
		
		context.setAutoPublish(true);
	}
}
