package kd.scm.src.opplugin.addsupplier;

import kd.scm.pds.common.extplugin.IExtendPlugin;

/**
 * <p>
 * 补充供应商扩展接口，默认
 * </p>
 * 
 */
public interface ISrcAddSupplierHandler extends IExtendPlugin {

    /**
     * 处理逻辑
     *
     * @param context
     */
    void process(SrcAddSupplierContext context);

}
