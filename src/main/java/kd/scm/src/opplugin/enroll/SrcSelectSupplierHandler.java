/*
 * When the context reports auto-publish and a successful enrollment, builds one supplier-invite
 * record per enrolled supplier and puts that list on the context. It then saves the enrolled and
 * invite records in one transaction and swaps both context lists for freshly reloaded copies.
 * createSelectSupplier must run before saveSupplierObjs, because the save step returns without
 * writing when the invite list is missing or empty.
 */
package kd.scm.src.opplugin.enroll;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enroll.IPdsEnrollHandler;
import kd.scm.pds.common.enroll.PdsEnrollContext;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SupplierUtil;

/**
* @description 处理入围供应商列表
*/
public class SrcSelectSupplierHandler implements IPdsEnrollHandler {

	private static final long serialVersionUID = 1L;

	@Override
    public void process(PdsEnrollContext context) {
        // 自动发布且报名成功时，保存入围供应商记录
        if (context.isAutoPublish() && context.isSucced()) {
        	 // 创建邀请供应商记录列表
            createSelectSupplier(context);
            // 保存入围供应商、报名供应商相关数据
            saveSupplierObjs(context);
        }
       
    }

	/**
     * 从报名供应商列表创建邀请供应商列表
     * 
     * @param context
     */
	protected void createSelectSupplier(PdsEnrollContext context) {
		// 邀请供应商列表对象
		List<DynamicObject> selectSupplierList = new ArrayList<>(16);
		// 邀请供应商序列
		int indexSeq = getIndexSeq(context);
		// 遍历报名供应商记录，填充邀请供应商数据
		for (DynamicObject enrollSupplier : context.getEnrollSupplierList()) {
			// 邀请供应商对象
			DynamicObject supplierObj = SupplierUtil.createSupplierObj("src_supplierinvite", context,
					indexSeq, PdsCommonUtils.object2Long(enrollSupplier.get("package_id")));
			// Every invite row gets the same name, taken from the context's bill object rather
			// than from the enrolled row being copied.
			supplierObj.set("supname", context.getBillObj().getString("supplier.name"));
			supplierObj.set("isconfirm", "1");
			supplierObj.set("isinvite", "1");
			// The note text is loaded as a localized resource by its key, so the stored note
			// follows the resource bundle.
			supplierObj.set("note", ResManager.loadKDString("系统自动推荐入围。", "SrcSelectSupplierHandler_0", "scm-src-opplugin"));
			// 添加到邀请供应商列表中
			selectSupplierList.add(supplierObj);
			// The sequence goes up by one per enrolled supplier. With a start of 4 and three
			// suppliers, the rows get 4, 5 and 6.
			indexSeq += 1;
		}
		// 设置邀请供应商列表到上下文
		context.setSelectSupplierList(selectSupplierList);
	}
	
	
	/**
	 * Works out the first sequence number for new invite rows from how many invite rows already
	 * exist for the project.
	 */
	private int getIndexSeq(PdsEnrollContext context) {
        // 邀请供应商序列，从1开始
        int indexSeq = 1;
        // 加载已存在的邀请供应商记录
        QFilter projectFilter = new QFilter("billid", "=", context.getProjectId());
        // Only the id column is read, because only the row count is needed.
        DynamicObjectCollection rows = QueryServiceHelper.query("src_supplierinvite", "id",
            projectFilter.toArray());
        // 如果存在邀请供应商记录，则使用邀请供应商记录总条目数加1
        if (null != rows && rows.size() > 0) {
            // The count is used, not the highest existing sequence. Three existing rows give a
            // start of 4, and no rows give 1.
            indexSeq = rows.size() + 1;
        }
        return indexSeq;
    }

	
	/**
     * 保存报名供应商列表、邀请供应商列表
     * 
     * @param context
     */
    private void saveSupplierObjs(PdsEnrollContext context) {
        // Both lists must hold at least one record. If either is null or empty, an error is logged
        // and nothing is saved.
        if (null == context.getEnrollSupplierList() || context.getEnrollSupplierList().size() == 0
            || null == context.getSelectSupplierList() || context.getSelectSupplierList().size() == 0) {
            logErrorMessage(context, null, "EnrollSupplierList is null or SelectSupplierList is null");
            return;
        }
        // The enrolled and invite saves share one transaction, so a failure in either marks both
        // for rollback.
        try (TXHandle h = TX.required()) {
            try {
                //① 保存报名供应商
            	PdsCommonUtils.saveDynamicObjects(context.getEnrollSupplierList());
            	//重新加载供应商报名单
            	Set<Long> enrollEntryIds = context.getEnrollSupplierList().stream().map(e -> e.getLong("id"))
                        .collect(Collectors.toSet());
            	// The saved records are reloaded by their ids so the context holds the stored
            	// state. Later handlers read these lists.
            	List<DynamicObject> enrollSupplierList = SupplierUtil
                    .reloadSupplierList("src_enrollsupplier", enrollEntryIds);
            	context.setEnrollSupplierList(enrollSupplierList);
                // ② 保存邀请供应商查询最新的邀请供应商
            	PdsCommonUtils.saveDynamicObjects(context.getSelectSupplierList());
            	//重新加载入围供应商
            	Set<Long> selectEntryIds = context.getSelectSupplierList().stream().map(e -> e.getLong("id"))
                        .collect(Collectors.toSet());
                List<DynamicObject> selectSupplierList = SupplierUtil
                    .reloadSupplierList("src_supplierinvite", selectEntryIds);
                context.setSelectSupplierList(selectSupplierList);
            } catch (Exception e) {
                // The exception is logged and not rethrown, so process returns normally after a
                // rollback.
                h.markRollback();
                logErrorMessage(context, e, null);
            }
        }
    }

}
