/*
 * Writes the supplier's enrollment records once enrollment has succeeded. It converts the bill's
 * temporary attachments and deletes the supplier's earlier records on the project. It then builds
 * one record per selected package, or a single record when the manage type is not 2, all sharing
 * the next enrollment number. The list is stored in the context; for a manual shortlist it is
 * saved and reloaded first, while under auto-publish it stays unsaved in the context.
 */
package kd.scm.src.opplugin.enroll;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.pds.common.attach.AttachmentUtils;
import kd.scm.pds.common.enroll.IPdsEnrollHandler;
import kd.scm.pds.common.enroll.PdsEnrollContext;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SupplierUtil;

public class SrcEnrollSupplierHandler implements IPdsEnrollHandler{

	private static final long serialVersionUID = 1L;

	@Override
	public void process(PdsEnrollContext context) {
		if (context.isSucced()) {
			createEnrollSupplier(context);
		}
	}
	
	protected void createEnrollSupplier(PdsEnrollContext context) {
		
		List<DynamicObject> enrollSupplierList = new ArrayList<>();
		DynamicObjectCollection attachRows = context.getBillObj().getDynamicObjectCollection("enrollbidattach");
		// If temporary attachments cannot be converted, no enrollment rows are built, the earlier
		// ones are kept and the context list stays unset.
		boolean convertStatus = AttachmentUtils.convertTempAttachments(attachRows);
		if(!convertStatus){
			logErrorMessage(context,null,ResManager.loadKDString("临时附件没有转为正式附件，请重新上传或者联系管理员。", "SrcEnrollSupplierHandler_2", "scm-src-opplugin", new Object[0]));
			return;
		}
        QFilter qfilter = new QFilter("billid", "=", context.getProjectId());
        qfilter.and("supplier.id", "=", context.getSupplierId()); 
        
        //先删除，报名供应商
        DeleteServiceHelper.delete("src_enrollsupplier",qfilter.toArray());
		
		// 获取报名序号
		int indexSeq = this.getIndexSeq(context);
		for (DynamicObject packageObj : context.getPackageObjs()) {
			long packageId = 0;
			// Only manage type 2 takes a package id from each row's fbasedataid; otherwise the id
			// stays 0 and the break below stops after the first row. For example, three packages
			// give three records under type 2 and one record otherwise.
			if (null != context.getManageType() && "2".equals(context.getManageType())) {
				DynamicObject basedataObj = packageObj.getDynamicObject("fbasedataid");
				packageId = (Long) basedataObj.getPkValue();
			}
			DynamicObject supplierObj = SupplierUtil.createSupplierObj("src_enrollsupplier", context, indexSeq,
					packageId);
			// Each record gets its own clone of the converted attachment rows.
			supplierObj.set("bidattach", PdsCommonUtils.cloneAttachment(attachRows));
			supplierObj.set("applytime", TimeServiceHelper.now());
			supplierObj.set("supplierip", PdsCommonUtils.getLoginIp());
			// Under auto-publish the record is marked as selected and noted as a system
			// recommendation.
			if (context.isAutoPublish()) { // 自动推荐入围
				supplierObj.set("isselect", "1");
				supplierObj.set("note", ResManager.loadKDString("系统自动推荐入围。", "SrcEnrollSupplierHandler_0", "scm-src-opplugin", new Object[0]));
			}
			enrollSupplierList.add(supplierObj);
			if(packageId == 0) {
			    break;
			}
		}
		context.setEnrollSupplierList(enrollSupplierList);
		
		// 非自动推荐入围时，保存报名记录后重新加载
		if (!context.isAutoPublish()) {
			PdsCommonUtils.saveDynamicObjects(enrollSupplierList);
			// Ids are collected after saving so that the reload fetches the stored rows.
			Set<Long> enrollEntryIds = context.getEnrollSupplierList().stream()
					.map(e -> e.getLong("id")).collect(Collectors.toSet());
			enrollSupplierList = SupplierUtil.reloadSupplierList("src_enrollsupplier",
					enrollEntryIds);
			context.setEnrollSupplierList(enrollSupplierList);
		}

	}
	
	/**
	 * Gives the next number after the highest one already enrolled on the project, e.g. rows
	 * numbered 1, 1 and 3 give 4; no rows give 1.
	 */
	private int getIndexSeq(PdsEnrollContext context) {
		// 获取报名序号
		int indexSeq = 1;
		QFilter projectFilter = new QFilter("billid", "=", context.getProjectId());
		DynamicObjectCollection rows = QueryServiceHelper.query("src_enrollsupplier", "seq",
				projectFilter.toArray());
		if (null != rows && rows.size() > 0) {
			indexSeq = rows.stream().mapToInt(e -> e.getInt("seq")).max().getAsInt() + 1;
		}
		return indexSeq;
	}

}
