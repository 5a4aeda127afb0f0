/*
 * When auto-publish is on and enrollment succeeded, reloads the context's invite rows by id and
 * passes them with the project to SrcPurListUtil.createTenderSupEntry. That call fills an
 * initially empty list, which is then saved, and a save failure is logged rather than thrown.
 */
package kd.scm.src.opplugin.enroll;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.pds.common.enroll.IPdsEnrollHandler;
import kd.scm.pds.common.enroll.PdsEnrollContext;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SupplierUtil;
import kd.scm.src.common.util.SrcPurListUtil;

/**
* @description 创建招标供应商。（招标目录供应商）
*/
public class SrcTenderSupplierHandler implements IPdsEnrollHandler {

	private static final long serialVersionUID = 1L;

	@Override
    public void process(PdsEnrollContext context) {
         
        if (context.isAutoPublish() && context.isSucced()) {
            //自动创建招标供应商
        	createTenderSupplier(context);
        }
    }

   
    /** 
     * 根据入围供应商列表创建采购清单供应商列表
     * @param context
     */
    protected void createTenderSupplier(PdsEnrollContext context) {
        // This list is an output argument: createTenderSupEntry adds the new tender supplier
        // records to it.
        List<DynamicObject> supplierList = new ArrayList<>(8); 
        // Returns at once when there are no invite rows, so nothing is created or logged.
        if (null == context.getSelectSupplierList() || context.getSelectSupplierList().size() == 0) {
            return;
        }
        //邀请供应商id列表
        Set<Long> entryIds = context.getSelectSupplierList().stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        //邀请供应商记录
        DynamicObjectCollection entryCols = SupplierUtil.reloadSupplierCollection("src_supplierinvite", entryIds);
        //创建招标供应商
        SrcPurListUtil.createTenderSupEntry(context.getProjectObj(), entryCols, supplierList);
        // If the utility added no records, this is logged as an error and the save is skipped.
        if (null == supplierList || supplierList.size() == 0) {
            logErrorMessage(context, null, "Tender supplierList is null");
            return;
        }
        try {
            PdsCommonUtils.saveDynamicObjects(supplierList);
        }catch (Exception e) {
			logErrorMessage(context, e, null);
		}
        
    }

   

}
