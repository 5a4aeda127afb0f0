/*
 * Fills the PdsEnrollContext from the enrollment bill: project, supplier, selected packages and
 * manage type. It then sets whether the project's sourcing flow auto-publishes the enrolled
 * supplier to the shortlist.
 */
package kd.scm.src.opplugin.enroll;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enroll.IPdsEnrollHandler;
import kd.scm.pds.common.enroll.PdsEnrollContext;
import kd.scm.pds.common.util.ExtParameterUtils;

/**
 * 报名环节上下文初始化
 */
public class SrcEnrollContextInit implements IPdsEnrollHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(PdsEnrollContext context) {
		// 初始化上下文
		initEnrollContext(context);

	}

	/**
	 * 根据报名单初始化报名上下文
	 * 
	 * @param context
	 */
	private void initEnrollContext(PdsEnrollContext context) {

		long projectId = context.getBillObj().getLong("project.id"); // 项目ID
		long supplierId = context.getBillObj().getLong("supplier.id"); // 报名供应商ID
		DynamicObjectCollection packageObjs = context.getBillObj().getDynamicObjectCollection("enrollpackage");
		String manageType = context.getBillObj().getString("project.managetype");

		// With no package selected the error is logged and nothing is set on the context, so the
		// project, supplier and auto-publish values keep whatever they held before.
		if (null == packageObjs || packageObjs.size() == 0) {
			logErrorMessage(context, null,
					ResManager.loadKDString("您未选择报名标段，请至少选择一个标段。", "SrcEnrollContextInit_1", "scm-src-opplugin", new Object[0]));
			return;
		}

		context.setProjectId(projectId); // 设置项目id
		// The full project is loaded by id because the flow lookup below reads from it.
		context.setProjectObj(BusinessDataServiceHelper.loadSingle(projectId, "src_project")); // 设置项目对象
		context.setSupplierId(supplierId); // 设置供应商id
		context.setPackageObjs(packageObjs); // 设置项目标段对象集合
		context.setManageType(manageType);
		
		// 判断是否直接推荐入围
		long sourceFlowId = SrmCommonUtil.getPkValue(context.getProjectObj().getDynamicObject("srctype")); // 寻源流程	
		// Reads the isautopublish extension parameter of pds_flowconfig for this flow and project,
		// with false as the default.
		boolean isAutoPublish = ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById("pds_flowconfig", sourceFlowId,"isautopublish", false, SrmCommonUtil.getPkValue(context.getProjectObj())));
		context.setAutoPublish(isAutoPublish); // 设置是否自动推荐入围
	}
}
