/*
 * Keeps notice components in step with their notice bill after submit, unsubmit, audit and
 * unaudit; any other operation key does nothing. For each bill it loads the component records
 * whose parentid is the bill id and whose pentitykey is the bill's entity name, copies the
 * matching status onto them, and saves them. Audit also clones the bill's attachments to the
 * component, and unaudit deletes the component's attachments of type sou_notice. getCompKey
 * chooses which component entity is involved in both steps.
 */
package kd.scm.src.opplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.attach.AttachmentUtils;
import kd.scm.pds.common.util.TemplateUtil;

public class SrcSourceNoticeOperationService extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("id");
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		String operationKey = e.getOperationKey();
		switch (operationKey) {
		case "audit":
		case "unaudit":
		case "submit":
		case "unsubmit":
			DynamicObject[] billObjs = e.getDataEntities();
			// For each bill, the component status is synced and saved first, and only then are
			// attachments cloned or deleted.
			for (DynamicObject billObj : billObjs) {
				doComponentOperation(operationKey, SrmCommonUtil.getPkValue(billObj),
						billObj.getDataEntityType().getName());
				attachmentHandle(operationKey,billObj);
			}
			break;
		}
	}

	private void doComponentOperation(String operationKey, long projectId, String entityId) {
		// parentid is compared with the bill id as a string, for example 123 becomes "123".
		QFilter qfilter = new QFilter("parentid", "=", String.valueOf(projectId));
		qfilter.and("pentitykey", "=", entityId);
		String selectFields = "billstatus,auditor,auditdate,billdate";
		String compKey = getCompKey(entityId);
		DynamicObject[] noticeObjs = BusinessDataServiceHelper.load(compKey, selectFields, qfilter.toArray());
		// With no matching component, the status save is skipped, but attachmentHandle still runs
		// for the bill.
		if (null == noticeObjs || (null != noticeObjs && noticeObjs.length == 0)) {
			return;
		}
		for (DynamicObject noticeObj : noticeObjs) {
			// Submit sets SUBMIT, while both unsubmit and unaudit set SAVE; only audit and unaudit
			// also touch the auditor and the dates.
			switch (operationKey) {
			case "submit":
				noticeObj.set("billstatus", BillStatusEnum.SUBMIT.getVal());
				break;
			case "unsubmit":
				noticeObj.set("billstatus", BillStatusEnum.SAVE.getVal());
				break;
			case "audit":
				noticeObj.set("billstatus", BillStatusEnum.AUDIT.getVal());
				noticeObj.set("auditor", RequestContext.get().getCurrUserId());
				noticeObj.set("auditdate", TimeServiceHelper.now());
				noticeObj.set("billdate", TimeServiceHelper.now());
				break;
			case "unaudit":
				noticeObj.set("billstatus", BillStatusEnum.SAVE.getVal());
				// Unaudit clears the auditor and both dates so the component carries no audit
				// trace.
				noticeObj.set("auditor", null);
				noticeObj.set("auditdate", null);
				noticeObj.set("billdate", null);
				break;
			}
		}
		// All matching components are saved in one call after the loop.
		SaveServiceHelper.save(noticeObjs);
	}

	private void attachmentHandle(String operationKey,DynamicObject billObj) {
		// Submit and unsubmit leave attachments unchanged.
		switch (operationKey) {
		case "audit":
			cloneAttachments(billObj);
			break;
		case "unaudit":
			deleteAttachments(billObj);
			break;
		}
	}

	/**
	 * src_publishnotice maps to src_sourcenotice and src_publishwinnotice to src_decisionnotice;
	 * any other entity name falls back to src_sourcenotice.
	 */
	private String getCompKey(String entityName) {
		String compKey = "src_sourcenotice";
		switch (entityName) {
			case "src_publishnotice" :
				compKey = "src_sourcenotice";
				break;
			case "src_publishwinnotice" :
				compKey = "src_decisionnotice";
				break;
		}
		return compKey;
	}

	private void cloneAttachments(DynamicObject billObj) {
		String compKey = getCompKey(billObj.getDataEntityType().getName());
		DynamicObject compObj = TemplateUtil.getCompData(billObj, compKey);
		Set<String> srcBillIds = new HashSet<>();
		// The bill's own id is the source of the copy; its attachments are cloned onto compObj
		// under the bill type sou_notice.
		srcBillIds.add(billObj.getString("id"));
		AttachmentUtils.cloneAttachments(billObj.getDataEntityType().getName(), srcBillIds, "sou_notice",
				compObj, null);
	}

	private void deleteAttachments(DynamicObject billObj) {
		String compKey = getCompKey(billObj.getDataEntityType().getName());
		DynamicObject compObj = TemplateUtil.getCompData(billObj, compKey);
		// With no component there is nothing to delete, so the method returns early.
		if(Objects.isNull(compObj)){
			return;
		}

		Set<String> billIds = new HashSet<>();
		billIds.add(compObj.getString("id"));
		// Deletes the bos_attachment rows attached to the component id in the attachmentpanel
		// panel with bill type sou_notice, the same type cloneAttachments uses.
		QFilter attachFilters=new QFilter("finterid","in", billIds);
		attachFilters.and("fattachmentpanel", "=", "attachmentpanel");
		attachFilters.and("fbilltype" , "=" , "sou_notice");
		DeleteServiceHelper.delete("bos_attachment", attachFilters.toArray());
	}

}
