/*
 * After the audit transaction, this seeds supplier records for each sourcing project.
 * createInviteSupplier first writes a confirmed invite row for projects of the confirm-price
 * sourcing type. Tender supplier rows then come either from the select-supplier component or from
 * the invite component's entrysupplier rows. isManualSelectSupplier reads a flow parameter; when
 * it is on, it marks the invite rows confirmed and stops automatic tender generation. Last,
 * deleteInviteSupplier removes invite rows for tender type "2" when no enrolment exists.
 */
package kd.scm.src.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.suplinkman.PdsLinkManFacade;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SupplierUtil;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.util.SrcPurListUtil;

public class SrcInviteSupplierAssAuditOp extends AbstractOperationServicePlugIn{

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// These fields are read by the helper methods below, including sourcetype, srctype,
		// supplier, supplieruser and tendertype through their sub-properties.
		e.getFieldKeys().add("id");
		e.getFieldKeys().add("managetype");
		e.getFieldKeys().add("sourceclass");
		e.getFieldKeys().add("parentid");
		e.getFieldKeys().add("sourcetype");
		e.getFieldKeys().add("srctype");
		e.getFieldKeys().add("supplier");
		e.getFieldKeys().add("tendertype");
		e.getFieldKeys().add("supplieruser");
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		DynamicObject[] projectObjs = e.getDataEntities();
		// One list is shared across all projects in the batch; createTenderSupEntry appends the
		// generated rows to it.
		List<DynamicObject> supplierList = new ArrayList<>();
		for (DynamicObject projectObj : projectObjs) {
		    String entityKey = projectObj.getDynamicObjectType().getName();
			//初始化邀请供应商信息
            createInviteSupplier(projectObj);
            if("src_selectsupplier".equals(entityKey) || "src_bidpublish".equals(entityKey)){
			    //初始化项目报名供应商
                SupplierUtil.createEnrollSupEntry(projectObj);
            }
            if("src_selectsupplier".equals(entityKey)){
                //选择供应商初始状态为审核时，生成投标供应商(关联数量=0)
                batchCreateSupBySelectSupCompData(projectObj);
            }else {
                if(!CollectionUtils.isEmpty(QueryServiceHelper.query("src_bidopensupplier",
                        "id",
                        new QFilter[]{new QFilter("billid", "=",projectObj.getPkValue())}))){
                }

                DynamicObject inviteSupplierEntry = TemplateUtil.getComponentData(projectObj.getString("id"), "src_supplier_invite");
                // A project without an invite component skips everything after this point,
                // including the save and deleteInviteSupplier.
                if (null == inviteSupplierEntry) continue;
                // For manage type "3", createInviteSupEntryByItemSup runs on the component before
                // its entrysupplier rows are read below.
                if ("3".equals(projectObj.getString("managetype"))) {
                    SrcPurListUtil.createInviteSupEntryByItemSup(projectObj, inviteSupplierEntry);
                }
                DynamicObjectCollection entryCols = inviteSupplierEntry.getDynamicObjectCollection("entrysupplier");
                // With no supplier entries, or with manual selection switched on, tender
                // generation is skipped, and so is the delete step for this project.
                if (entryCols == null || entryCols.size() == 0) continue;
                // Besides answering, this call saves the invite rows with isconfirm and
                // ismanualselect set when the parameter is on.
                if (isManualSelectSupplier(projectObj)) //是否手工确定，只有投标才需让手工确定供应商
                continue;
               SrcPurListUtil.createTenderSupEntry(projectObj, entryCols, supplierList);
            }

           //采购清单投标供应商自动生成
            if (supplierList != null && supplierList.size() > 0){
                SaveServiceHelper.save(supplierList.toArray(new DynamicObject[supplierList.size()]));
            }
            //如果是非确定供应商寻源方式才删除邀请供应商
			deleteInviteSupplier(projectObj);
		}
	}
	/**
     * <h2>选择供应商初始状态为审核时，将供应商组件中的数据生成到投标供应商中，关联数量=0。</h2>
     * @param parentObj
     */
    private void batchCreateSupBySelectSupCompData(DynamicObject parentObj) {

        //是否手工选择供应商
        if(isManualSelectSupplier(parentObj))
            return;

        // This reads the select-supplier component, not the invite component used for other entity
        // types.
        DynamicObject compObj = TemplateUtil.getCompData(parentObj, "src_supplier_select");
        DynamicObjectCollection cols = compObj.getDynamicObjectCollection("entrysupplier");
        DynamicObjectCollection entryCols = new DynamicObjectCollection();

        //过滤：如果关联成功标识为关联成功，则不再生成。只生成初始状态为待关联的供应商到投标供应商中
        List<DynamicObject> supplierColList = new ArrayList<>(8);
        for (DynamicObject col : cols) {
            //关联招标公告标识
            String publishStatus = col.getString("publishstatus");
            // Rows whose publishstatus is "B" are left out. Every other status, including an empty
            // one, goes on to tender generation.
            if("B".equals(publishStatus)){
                continue;
            }
            supplierColList.add(col);
        }
        // Nothing is generated or saved when every row was left out.
        if(supplierColList.size() > 0){
            entryCols.addAll(supplierColList);
            List<DynamicObject> supplierList = new ArrayList<>(8);
            //自动生成投标供应商
            SrcPurListUtil.createTenderSupEntry(parentObj,entryCols,supplierList);
            SaveServiceHelper.save(supplierList.toArray(new DynamicObject[supplierList.size()]));
        }
    }

    /**
     * <h2>根据寻源方式(确定供应商)生成邀请供应商</h2>
     */
	private void createInviteSupplier(DynamicObject projectObj){
        //判断是否确定供应商
        String sourceType = projectObj.getString("sourcetype.number");//寻源方式
        // Only the sourcing type equal to the CONFIRM_PRICE value creates an invite row; all other
        // types return here.
        if(!SourceTypeEnums.CONFIRM_PRICE.getValue().equals(sourceType)){
            return;
        }
	    long billId = SrmCommonUtil.getPkValue(projectObj);
	    long supplierId = SrmCommonUtil.getPkValue(projectObj.getDynamicObject("supplier"));
	    // A project with no saved id or no chosen supplier (primary key 0) returns before anything
	    // is deleted.
	    if(supplierId == 0 || billId == 0){
	        return;
        }
		QFilter qfilter = new QFilter("billid", "=", billId);
		DeleteServiceHelper.delete("src_supplierinvite", qfilter.toArray());

		DynamicObject inviteObj = TemplateUtil.getComponentData(String.valueOf(billId), "src_supplier_invite");
		// When the invite component is missing, it is created and saved first, so its primary key
		// can be written to billid on the new row.
		if (null == inviteObj){
		    inviteObj = TemplateUtil.createCompData("src_project", billId, "src_supplier_invite");
		    SaveServiceHelper.save(new DynamicObject[]{inviteObj});
        }

        //初始化将确定的供应商写入到邀请供应商中
		DynamicObject inviteSupObj = BusinessDataServiceHelper
                .newDynamicObject("src_supplierinvite");
		// billid points to the invite component's key, while parentid holds the project id.
		inviteSupObj.set("billid", SrmCommonUtil.getPkValue(inviteObj));
		inviteSupObj.set("parentid", billId);
		inviteSupObj.set("package",SrcPurListUtil.getNoPackageNameId(billId));
        inviteSupObj.set("suppliertype", "bd_supplier");
        inviteSupObj.set("supplier",supplierId);
        // 邀请供应商-供应商联系人
        DynamicObjectCollection rows = projectObj.getDynamicObjectCollection("supplieruser");
        // Supplier contacts are copied only when the project has at least one supplier user.
        if (null != rows && rows.size() > 0) {
            MultiBasedataUtils.setMultiBasedataForObject(inviteSupObj, rows, "supplieruser");
        }
        inviteSupObj.set("isinvite", "1");
        inviteSupObj.set("isconfirm", "1");
        inviteSupObj.set("source", "2");
        //设置供应商的联系人、电话
        SupplierUtil.setBdSupplierInfo(supplierId, inviteSupObj);
        // The contact and phone set from supplier master data just above are replaced by the
        // link-man values found through supplier users whenever that map is non-empty.
        Map<String, String> linkManMap = PdsLinkManFacade.getLinkManBySupplierUser(rows);
        if (null != linkManMap && linkManMap.size() > 0) {
            inviteSupObj.set("linkman", linkManMap.get("linkman"));
            inviteSupObj.set("phone", linkManMap.get("phone"));
        }
		//保存
        SaveServiceHelper.save(new DynamicObject[]{inviteSupObj});
	}

	/**
	 * 如果是非确定供应商寻源方式才删除邀请供应商
	 * @param projectObj
	 */
    private void deleteInviteSupplier(DynamicObject projectObj){
        //投标才删除邀请供应商
        if("2".equals(projectObj.getString("tendertype"))){
            // Only tender type "2" reaches this point; all other types keep their invite rows.
            long billId = SrmCommonUtil.getPkValue(projectObj);
            QFilter qfilter = new QFilter("billid", "=", billId);
            //判断是否存在报名供应商，存在不删除
            if(!QueryServiceHelper.exists("src_enrollsupplier",qfilter.toArray())){
                DeleteServiceHelper.delete("src_supplierinvite", qfilter.toArray());
            }
        }
    }

    /**
     * <h2>是否手工确定供应商</h2>
     */
    private boolean isManualSelectSupplier(DynamicObject projectObj) {
        //控制范围id获取
        long sourceFlowId = projectObj.getLong("srctype.id");
        // Reads isManualSelectSupplier from the pds_flowconfig parameters of the project's source
        // flow, defaulting to false, with the project id also passed.
        boolean isManualSelectSupplier = ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById(
                "pds_flowconfig", sourceFlowId, "isManualSelectSupplier", false, projectObj.getLong("id")));
        //如果是手工选择供应商
        if(isManualSelectSupplier){
            //将生成的邀请供应商数据的确认状态状态设置为是
            DynamicObject[] inviteRows = BusinessDataServiceHelper.load("src_supplierinvite", "isconfirm,ismanualselect",
                    new QFilter[]{new QFilter("billid", "=", SrmCommonUtil.getPkValue(projectObj))});
            // Every invite row of the project is flagged on each call that finds the parameter on,
            // and the rows are saved again.
            for (DynamicObject inviteRow : inviteRows) {
                inviteRow.set("isconfirm", "1");
                inviteRow.set("ismanualselect", "1");
            }
            PdsCommonUtils.saveDynamicObjects(inviteRows);
        }
        return isManualSelectSupplier;
    }
}
