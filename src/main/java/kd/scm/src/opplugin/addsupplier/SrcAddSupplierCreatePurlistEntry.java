/*
 * Appends one purchase-list entry row for the new supplier to the current round's component data.
 * The original row is found in purlistCompMap by purlistId, and its component header is found in
 * compMap by the row's compkey.number, or created if absent. The new entryentity row gets its
 * field values through SrcAddSupplierFacade.setEntryValue, which runs the set-value extension
 * using the excFields set in process. Round, supplier, bill type and status are then set, and the
 * component is stored on the context for the facade to return.
 */
package kd.scm.src.opplugin.addsupplier;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.BizLog;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.util.TemplateUtil;

/**
 * SrcAddSupplierCreatePurlistEntry
 * <p>
 * 补充供应商-创建询价单-采购清单-行
 * </p>
 * 
 */
public class SrcAddSupplierCreatePurlistEntry implements ISrcAddSupplierHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcAddSupplierContext context) {
        // The exclusion set must be on the context before createPurlistEntry runs, because the
        // set-value handler reads it for each property.
        context.setExcFields(getExcFields());
        // 创建询价单-采购清单-行..
        createPurlistEntry(context);
    }

    /**
     * 创建询价单-采购清单-行.
     *
     * @param context
     */
    protected void createPurlistEntry(SrcAddSupplierContext context) {
        // 取到原始标的采购清单分录行
        DynamicObject purlistObj = context.getPurlistCompMap().get(String.valueOf(context.getPurlistId()));
        // A missing original row only logs and returns, so compObj is not set and the facade
        // returns whatever compObj the context already held.
        if (purlistObj == null) {
            BizLog.log(String.format(
                    ResManager.loadKDString("补充供应商-创建当前轮次采购清单-获取原始标的分录行为空:%1$s。", "SrcAddSupplierCreatePurlistEntry_0",
                            "scm-src-opplugin", new Object[0]),
                    context.getPurlistId()));
            return;
        }
        String compKey = purlistObj.getString("compkey.number");
        DynamicObject compObj = context.getCompMap().get(compKey);// 当前组件
        // 若组件表头不存在则创建
        if (compObj == null) {
            BizLog.log(String.format(
                    ResManager.loadKDString("补充供应商-创建当前轮次采购清单-获取询价单组件对应数据为空，创建新的组件表头:%1$s。", "SrcAddSupplierCreatePurlistEntry_1",
                            "scm-src-opplugin", new Object[0]),
                    compKey));
            compObj = TemplateUtil.createCompData(context.getEntityname(), context.getBillId(), compKey);
            // Storing the new header in the shared map lets later rows with the same compKey reuse
            // it instead of creating another.
            context.getCompMap().put(compKey, compObj);
        }

        // 添加商品
        DynamicObject newPurlistObj = compObj.getDynamicObjectCollection("entryentity").addNew();

        // Properties come from the source row's type, so every source field is offered to the copy
        // except those in the exclusion set.
        DataEntityPropertyCollection properties = purlistObj.getDataEntityType().getProperties();
        SrcAddSupplierFacade.setEntryValue(context, purlistObj, newPurlistObj, properties);

        // 采购清单的关联上层组件的id
        newPurlistObj.set("entryparentid", compObj.getString("parentid"));
        newPurlistObj.set("turns", context.getTurns());// 轮次
        newPurlistObj.set("suppliertype", "bd_supplier");
        newPurlistObj.set("supplier", context.getSupplierId());
        newPurlistObj.set("supplier_id", context.getSupplierId());

        // 谈判不需要设置分录状态
        if ("src_negotiatebill".equals(context.getEntityname())) {
            newPurlistObj.set("billtype", '3');
        } else {
            newPurlistObj.set("billtype", '2');
            newPurlistObj.set("entrystatus", ProjectStatusEnums.OPENED.getValue());
        }

        newPurlistObj.set("costdetail", '0');
        context.setCompObj(compObj);
    }

    /**
     * 排除字段
     *
     * @return
     */
    protected Set<String> getExcFields() {
        // By default only "id" is excluded, so the new row keeps its own id instead of the source
        // row's.
        final Set<String> excFields = new HashSet<>(4);
        excFields.add("id");
        return excFields;
    }
}
