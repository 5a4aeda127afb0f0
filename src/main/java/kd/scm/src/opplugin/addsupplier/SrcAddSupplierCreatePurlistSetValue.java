/*
 * Copies each property of the context's source object to its target object, skipping names in the
 * exclusion set. A reference value is copied as its primary key, a collection is copied through
 * PdsCommonUtils.cloneCols, and any other value is set as it is. The context must hold sourceObj,
 * targetObj, properties and excFields.
 */
package kd.scm.src.opplugin.addsupplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.logging.BizLog;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 补充供应商-创建询价单-采购清单(SetValue)
 * <p>
 *     将源分录行的字段值复制到目标分录行，排除字段除外
 * </p>
 */
public class SrcAddSupplierCreatePurlistSetValue implements ISrcAddSupplierHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcAddSupplierContext context) {
        setEntryValue(context);
    }

    /**
     * setEntryValue
     *
     * @param context
     */
    protected void setEntryValue(SrcAddSupplierContext context) {
        for (final IDataEntityProperty property : context.getProperties()) {
            String field = property.getName();
            // excFields must be non-null here; createPurlistEntry's handler sets it before this
            // copy runs.
            if (context.getExcFields().contains(field)) {
                continue;
            }
            try {
                Object val = context.getSourceObj().get(field);
                if (val instanceof DynamicObject) {
                    context.getTargetObj().set(field,
                            context.getSourceObj().getDynamicObject(field).getPkValue());
                    continue;
                }
                if (val instanceof DynamicObjectCollection) {
                    context.getTargetObj().set(field, PdsCommonUtils.cloneCols(context.getSourceObj(), field));
                    continue;
                }
                context.getTargetObj().set(field, val);
            } catch (Exception e) {
                BizLog.log(e.getMessage());
            }
        }
    }

}
