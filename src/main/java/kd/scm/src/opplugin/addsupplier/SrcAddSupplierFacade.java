/*
 * Static entry points for adding suppliers. Each method writes its arguments into the shared
 * context, runs the extension handlers registered under one handler class's simple name, and
 * returns the value those handlers left on the context. Because the same context passes through
 * these calls, values set by one call, such as entityname or supplierId, stay visible to later
 * handlers unless overwritten.
 */
package kd.scm.src.opplugin.addsupplier;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.scm.pds.common.extplugin.ExtPluginFactory;

/**
 * 补充供应商门面
 * <p>
 *     决定逻辑的粒度
 * </p>
 */

public class SrcAddSupplierFacade {


    /**
     * addSupplier
     * @param billObj 单据对象
     */
    public static void addSupplier(DynamicObject billObj) {
        SrcAddSupplierContext context = new SrcAddSupplierContext();
        context.setBillObj(billObj);
        // Runs the handlers registered under SrcAddSupplierHandler's name with a fresh context
        // holding only the bill.
        executeExtplugin(SrcAddSupplierHandler.class.getSimpleName(), context, false);
    }

    /**
     * 创建投标供应商
     * @param context
     * @param projectId
     * @param packageId
     * @param supplierId
     * @return
     */
    public static DynamicObject createTenderSupplier(SrcAddSupplierContext context, long projectId, long packageId, long supplierId) {
        context.setProjectId(projectId);
        context.setPackageId(packageId);
        context.setSupplierId(supplierId);
        // The result is null unless a handler calls setTenderSupObj; the default handler builds
        // the object without saving it.
        executeExtplugin(SrcAddSupplierCreateTenderSupplier.class.getSimpleName(), context, false);
        return context.getTenderSupObj();
    }

    /**
     * 创建邀请供应商
     * @param context
     * @param projectId
     * @param tenderSupObjs
     */
    public static void createInviteSupplier(SrcAddSupplierContext context, long projectId, List<DynamicObject> tenderSupObjs) {
        context.setProjectId(projectId);
        context.setTenderSupObjs(tenderSupObjs);
        // The invite handler also reads entityname, which this method does not set, so it must
        // already be on the context.
        executeExtplugin(SrcAddSupplierCreateInviteSupplier.class.getSimpleName(), context, false);
    }

    /**
     * 创建询价单-采购清单-行
     * @param context
     * @param purlistCompMap
     * @param compMap
     * @param billId
     * @param turns
     * @param purlistId
     * @param supplierId
     * @param entityname
     * @return
     */
    public static DynamicObject createPurlistEntry(SrcAddSupplierContext context, Map<String, DynamicObject> purlistCompMap, Map<String, DynamicObject> compMap, long billId, String turns, long purlistId, long supplierId, String entityname) {
        context.setPurlistCompMap(purlistCompMap);
        context.setCompMap(compMap);
        context.setBillId(billId);
        context.setTurns(turns);
        context.setPurlistId(purlistId);
        context.setSupplierId(supplierId);
        context.setEntityname(entityname);
        executeExtplugin(SrcAddSupplierCreatePurlistEntry.class.getSimpleName(), context, false);
        // If the original row is missing, the default handler returns early without setting
        // compObj, so this can return a component left by an earlier call or null.
        return context.getCompObj();
    }

    /**
     * 设置分录值
     * @param context
     * @param sourceObj
     * @param targetObj
     * @param properties
     */
    public static void setEntryValue(SrcAddSupplierContext context, DynamicObject sourceObj, DynamicObject targetObj, DataEntityPropertyCollection properties) {
        context.setSourceObj(sourceObj);
        context.setTargetObj(targetObj);
        context.setProperties(properties);
        // No value is returned; the handlers write into targetObj directly, and excFields must
        // already be on the context.
        executeExtplugin(SrcAddSupplierCreatePurlistSetValue.class.getSimpleName(), context, false);
    }

    /**
     * 执行扩展方法
     *
     * @param number 扩展点编号
     * @param context
     * @param isFailContinue true: 上下文失败后继续执行后续扩展；false: 上下文失败后跳过后续扩展
     */
    public static void executeExtplugin(String number, SrcAddSupplierContext context, boolean isFailContinue) {
        // Handlers are looked up by the given number, which is a handler class's simple name in
        // every call here.
        List<ISrcAddSupplierHandler> handlers = ExtPluginFactory.getInstance()
            .getExtPluginInstancesSingle(number, null);
        for (ISrcAddSupplierHandler handler : handlers) {
            // Every call here passes false, so each handler runs only while context.isSucced()
            // holds; once one marks failure, the rest are skipped while the loop finishes.
            if (isFailContinue || context.isSucced()) {
                handler.process(context);
            }
        }
    }
}
