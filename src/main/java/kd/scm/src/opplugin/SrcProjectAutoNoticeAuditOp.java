/*
 * After the operation completes, each bill whose process flow contains the matching notice node is
 * pushed by BOTP conversion into a sou_notice bill. A successful push sets a notice flag on the
 * source bill, and a failed one is only logged. onPreparePropertys must run first so the flag
 * fields are loaded, and the final save writes the flags back for the whole batch.
 */
package kd.scm.src.opplugin;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.BizLog;
import kd.scm.pds.common.enums.PdsBizNodeEnums;
import kd.scm.pds.common.util.PdsBOTPUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsFlowConfigUtils;

/**
 * 项目下推公告
 * 
 */
public class SrcProjectAutoNoticeAuditOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs evt) {
		super.onPreparePropertys(evt);
		// Both flags are loaded so that the values set in updatePushNoticeStatus are written back
		// by the save at the end of afterExecuteOperationTransaction.
		evt.getFieldKeys().add("isbidnotice");
		evt.getFieldKeys().add("iswinnotice");
		evt.getFieldKeys().add("isendnotice");
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs evt) {
		DynamicObject[] billObjs = evt.getDataEntities();
		// The entity type of the first bill is used for every bill, so a batch is expected to hold
		// a single bill type.
		String billType = billObjs[0].getDynamicObjectType().getName();

		for (DynamicObject billObj : billObjs) {
			// 判断公告节点是否存在
			if (isExistNoticeNode(billObj, billType)) {
				// 单据下推
				Map<String, Object> resultMap = PdsBOTPUtils.pushBill(billType, "sou_notice", billObj, null);
				// A failure is logged and the loop moves on, so one failed push does not stop the
				// other bills or the save below.
				if (!(Boolean) resultMap.get("succed")) {
					BizLog.log(String.format(
							ResManager.loadKDString("下推公告失败: %1$s。", "SrcProjectAutoNoticeAuditOp_0", "scm-src-opplugin"),
							resultMap.get("message")));
				} else {
					updatePushNoticeStatus(billObj, billType);
				}

			}
		}

		PdsCommonUtils.saveDynamicObjects(billObjs);
	}

	/**
	 * 单据的流程中是否存在发布公告节点
	 * 
	 * @param billObj
	 * @param billType
	 * @return
	 */
	private boolean isExistNoticeNode(DynamicObject billObj, String billType) {
		// Only src_project (publish-notice node) and src_decision (publish-win-notice node) can
		// return true; any other bill type is never pushed.
		switch (billType) {
		case "src_project":
			if (PdsFlowConfigUtils.existsSpecificNode(billObj, PdsBizNodeEnums.PUBLISHNOTICE.getValue())) {
				return true;
			}
			break;

		case "src_decision":
			if (PdsFlowConfigUtils.existsSpecificNode(billObj, PdsBizNodeEnums.PUBLISHWINNOTICE.getValue())) {
				return true;
			}
			break;

		}
		return false;
	}

	/**
	 * 更新发布公告的状态
	 * 
	 * @param billObj
	 * @param billType
	 */
	private void updatePushNoticeStatus(DynamicObject billObj, String billType) {
		switch (billType) {
		case "src_project":
			billObj.set("isbidnotice", true);
			break;
		case "src_decision":
			billObj.set("iswinnotice", true);
			break;
		}

	}
}
