/*
 * When auto-publish is on and enrollment succeeded, pushes the project together with the context's
 * shortlisted invite rows through SrcPublishUtils.autoPublish. It then checks whether a tender
 * bill or quote bill now exists for the project and one of those suppliers. If one exists, the
 * invite rows are marked as published; if not, an error is logged. Any exception from either step
 * is logged and does not escape process.
 */
package kd.scm.src.opplugin.enroll;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enroll.IPdsEnrollHandler;
import kd.scm.pds.common.enroll.PdsEnrollContext;
import kd.scm.pds.common.util.SupplierUtil;
import kd.scm.src.common.util.SrcPublishUtils;

/**
 * @description 创建招标数据。（招标单、投标单）
 */
public class SrcTenderBillHandler implements IPdsEnrollHandler {


	private static final long serialVersionUID = 1L;

	@Override
    public void process(PdsEnrollContext context) {
         
        if (context.isAutoPublish() && context.isSucced()) {
        	// Publishing must come first, because the status update only proceeds if the bills it
        	// produced can be found.
        	try {
				//自动下推
				autoPublishHandle(context);
				// 更新下推状态
				updatePublishStatus(context);
        	}catch (Exception e) {
        		logErrorMessage(context, e, null);
        	}
				
            
        }
    }

    
    private void autoPublishHandle(PdsEnrollContext context) {
        //按项目和入围供应商自动下推
    	SrcPublishUtils.autoPublish(new DynamicObject[] {context.getProjectObj()}, context.getSelectSupplierList());
    }
    
    /**
     * 更新供应商邀请表的下推状态
     * @param context
     */
    private void updatePublishStatus(PdsEnrollContext context) {
     // 判断自动下推是否下推成功
        boolean isSucced = isAutoPublishSucced(context);
        // The status is updated only after confirming that at least one bill was created.
        // Otherwise the invite rows stay unmarked.
        if (isSucced) {
            //更新下推状态
         // ③ 更新供应商邀请表的下推状态
            Set<Long> selectEntryIds = context.getSelectSupplierList().stream().map(e -> e.getLong("id"))
                    .collect(Collectors.toSet());
            // Marks every invite row on the context, identified by its entry id.
            SrcPublishUtils.updatePublishStatus("src_supplierinvite", selectEntryIds);
        } else {
            logErrorMessage(context, null, ResManager.loadKDString("没有自动创建出投标单或报价单。",
                    "SrcTenderBillHandler_0", "scm-src-opplugin"));
        }
    }
  

    /**
     *  判断自动下推是否下推成功
     * @param context
     * @return
     */
    public boolean isAutoPublishSucced(PdsEnrollContext context) {
        // 过滤器
        QFilter qfilter = new QFilter("project", "=", context.getProjectId());

        // 入围供应商条目ID
        Set<Long> selectEntryIds = context.getSelectSupplierList().stream().map(e -> e.getLong("id"))
                .collect(Collectors.toSet());
        // 入围供应商条目
        DynamicObjectCollection entryCols = SupplierUtil.reloadSupplierCollection("src_supplierinvite",
                selectEntryIds);
        // 入围供应商ID
        Set<Long> supplierIds = entryCols.stream().map(e -> e.getLong("supplier.id")).collect(Collectors.toSet());
        // The invite rows are reloaded so each row's supplier.id can be read. The filter then
        // matches bills of this project for any of those suppliers.
        qfilter.and("supplier", "in", supplierIds);
        // 投标单或报价单
        if (QueryServiceHelper.exists("tnd_tenderbill", qfilter.toArray())
                || QueryServiceHelper.exists("tnd_quotebill", qfilter.toArray())) {
            // One matching tender bill or quote bill for any shortlisted supplier is enough to
            // return true. Not every supplier needs a bill.
            return true;
        }
        return false;
    }

}
