/*
 * Builds an unsaved src_bidopensupplier object for the context's project, package and supplier,
 * marked as invited and confirmed, not abandoned, with source "9". Its tender flag defaults to '0'
 * and becomes "1" when the project's sourcing class matches QUICK_PUR. The object is only placed
 * on the context for the caller to take; nothing is saved here.
 */
package kd.scm.src.opplugin.addsupplier;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.enums.PdsFlowConfigEnum;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * SrcAddSupplierCreateTenderSupplier
 * <p>
 * 补充供应商-创建投标供应商
 * </p>
 * 
 */
public class SrcAddSupplierCreateTenderSupplier implements ISrcAddSupplierHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcAddSupplierContext context) {
        // 创建投标供应商..
        createTenderSupplier(context);
    }

    /**
     * 创建投标供应商
     *
     * @param context
     */
    protected void createTenderSupplier(SrcAddSupplierContext context) {
        DynamicObject tenderSupObj = BusinessDataServiceHelper.newDynamicObject("src_bidopensupplier");

        // The project id fills both billid and entryparentid, linking the record to the project.
        tenderSupObj.set("billid", context.getProjectId());
        tenderSupObj.set("package", context.getPackageId());
        tenderSupObj.set("suppliertype", "bd_supplier");
        tenderSupObj.set("supplier", context.getSupplierId());
        tenderSupObj.set("entryparentid", context.getProjectId());
        tenderSupObj.set("isinvite", '1');
        tenderSupObj.set("isconfirm", '1');
        tenderSupObj.set("isabandon", "0");
        // 是否参加招标
        tenderSupObj.set("istender", '0');
        tenderSupObj.set("source", "9");// 添加供应商

        // 快速寻源（询比）采购方式
        String sourceType = PdsCommonUtils.object2String(context.getBillObj().get("project.sourceclass.number"), "");
        if (Objects.equals(PdsFlowConfigEnum.QUICK_PUR.getCode(), sourceType)) {
            tenderSupObj.set("istender", "1");
        }

        context.setTenderSupObj(tenderSupObj);
    }

}
