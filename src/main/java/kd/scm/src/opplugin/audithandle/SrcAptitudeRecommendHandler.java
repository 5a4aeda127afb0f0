/*
 * When a project bill with supplier type "1" is audited, this handler copies the project's
 * qualifying prequalification enrollment rows (src_enrollsupplier) into selected-supplier invite
 * rows (src_supplierinvite) and marks those enrollments as selected. On unaudit it clears the
 * marks and deletes every invite row of the project. The qualifying suppliers come from the
 * context parameter map: its entries are keyed "supplierId_packageId", and only entries flagged
 * isaptitude "1" count. getSupplierIds stores those keys in the context comp keys, and
 * getEnrollRows reads them back for management type "2", so getSupplierIds must run first. Nothing
 * happens while a src_selectsupplier bill for the project is submitted or audited.
 */
package kd.scm.src.opplugin.audithandle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

public class SrcAptitudeRecommendHandler implements IExtPluginHandler {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {

        // A supplier type other than "1" ends the handler. Writing the check as "1".equals also
        // ends it when the value is null.
        if (!"1".equals(context.getBillObj().getString("suppliertype"))){
            return;
        }
        //已选供应商处于提交/通过状态时，不再生成已选供应商
        if(isSelectSupplierAudited(context)) {
			return;
		}
        //获取当前单据符合条件的资格预审登记
        DynamicObject[] enrollRows = getEnrollRows(context);

        //当前单据的资格预审供应商都是资格落选供应商时，不往下执行
        if(null == enrollRows || enrollRows.length ==0){
            return;
        }
        //判断操作是否是审核或反审核
        if (context.getOperationKey().equals("audit")){
            //生成已选供应商
            if (!QueryServiceHelper.exists("src_supplierinvite", getQFilter(context).toArray())){
                // This checks for any invite row under the project's billid, not one per supplier,
                // so running audit again does not create duplicate invite rows.
                createSelectSupplier(enrollRows);
            }
        }else if (context.getOperationKey().equals("unaudit")){
            // Any operation key other than audit or unaudit leaves the data unchanged.
            deleteSelectSupplier(context,enrollRows);
        }

    }

    /**
     * The method loads the project's enrollment rows whose supplier is in the flagged set. For
     * management type "2" it also keeps only rows whose supplierId_packageId key was flagged,
     * because a supplier may be flagged for one package and not another. For example, with flagged
     * keys {"10_1"}, supplier 10 enrolled in packages 1 and 2 keeps only the package 1 row.
     */
    private DynamicObject[] getEnrollRows(ExtPluginContext context){
        //获取当前项目
        long projectId = context.getBillObj().getLong("id");
        //获取符合条件的资格预审登记
        QFilter qfilters = new QFilter("billid", "=", projectId);
        Set<Long> supplierIds = getSupplierIds(context);
        qfilters.and("supplier", "in", supplierIds);
        // 资格预审登记供应商单据字段集合
        String selectFields = DynamicObjectUtil.getSelectfields("src_enrollsupplier", false);
        // 获取查询结果集
        DynamicObject[] rows = BusinessDataServiceHelper.load("src_enrollsupplier",
                selectFields, qfilters.toArray());
        // An empty result, or any management type other than "2", returns the rows without the
        // package filter.
        if(rows.length == 0 || !context.getBillObj().getString("managetype").equals("2")){
            return rows;
        }
        // 供应商+包件键
        String supPkgKey;
        List<DynamicObject> enrollSupList = new ArrayList<>(rows.length);
        // 剔除不符合条件的资格预审登记
        for(DynamicObject row : rows){
            supPkgKey = getSupPkgKey(row);
            if(context.getCompKeys().contains(supPkgKey)){
                enrollSupList.add(row);
            }
        }
        return enrollSupList.toArray(new DynamicObject[0]);
    }

    /**
     * The key has the same form as the parameter map keys. For example, supplier 101 in package 7
     * gives "101_7".
     */
    private String getSupPkgKey(DynamicObject row){
        return String.valueOf(row.getLong("supplier.id")) + '_'
                + String.valueOf(row.getLong("package.id"));
    }

    // 获取资格预审登记供应商ID集合
    private Set<Long> getSupplierIds(ExtPluginContext context){
        // Each map value is a DynamicObject and each key is a string "supplierId_packageId". Only
        // the part before the first underscore is parsed as the supplier id, so the key "101_7"
        // adds 101 to supplierIds and "101_7" to supPkgSet.
        Map<Object, Object> paramMap = context.getParamMap();
        Set<Long> supplierIds = new HashSet<>(paramMap.size());
        Set<String> supPkgSet = new HashSet<>(paramMap.size());
        DynamicObject obj;
        for (Map.Entry<Object, Object> entry : paramMap.entrySet()) {
            obj = (DynamicObject)entry.getValue();
            if(obj.getString("isaptitude").equals("1")){
                supplierIds.add(PdsCommonUtils.object2Long(entry.getKey().toString().split("\\_")[0]));
                supPkgSet.add((String)entry.getKey());
            }
        }
        // This overwrites the context comp keys as a side effect. getEnrollRows depends on it for
        // its package filter.
        context.setCompKeys(supPkgSet);
        return supplierIds;
    }

    //生成已选供应商
    protected void createSelectSupplier(DynamicObject[] enrollRows){
        List<DynamicObject> selectRows = new ArrayList<>(enrollRows.length);
        // The property list is read from the first row only, so enrollRows must not be empty.
        // process returns early on an empty array, which ensures this.
        List<String> properties = DynamicObjectUtil.getDynamicAllProperties(enrollRows[0]);
        Set<String> excludedFields = new HashSet<>();
        // Sequence numbers start at 1 and rise by one per copied row, so n enrollments give invite
        // rows numbered 1 to n in load order.
        int seq = 1;
        for (DynamicObject enrollRow : enrollRows) {
            //资格预审登记是否已邀请
            enrollRow.set("isselect", "1");
            enrollRow.set("note", ResManager.loadKDString("系统自动推荐入围", "SrcAptitudeRecommendHandler_0", "scm-src-opplugin", new Object[0]));
            DynamicObject selectRow = BusinessDataServiceHelper.newDynamicObject("src_supplierinvite");
            // The invite row gets its own primary key before the copy. excludedFields stays empty,
            // so every listed property is passed to the copy.
            PdsCommonUtils.setPrimaryKey(selectRow);
            // 复制来源对象的值（将资格预审登记内容复制给已邀请内容）
            PdsCommonUtils.copyDynamicObjectValue(enrollRow, selectRow,
                    properties, excludedFields, seq++);
            // 邀请
            selectRow.set("isinvite", "1");
            // These fields are set after the copy so they override copied values. The IP and
            // supplier name come from enrollment fields whose names differ from the invite fields.
            selectRow.set("publishstatus", "A");
            selectRow.set("entrysupplierip", enrollRow.get("supplierip"));
            selectRow.set("supname", enrollRow.get("supplier.name"));
            selectRows.add(selectRow);
        }
        //保存资格预审登记
        PdsCommonUtils.saveDynamicObjects(enrollRows);
        //保存已选供应商
        PdsCommonUtils.saveDynamicObjects(selectRows);
    }

    //删除已选供应商
    protected void deleteSelectSupplier(ExtPluginContext context,DynamicObject[] enrollRows){
        for (DynamicObject enrollRow : enrollRows) {
            //资格预审登记是否已邀请
            enrollRow.set("isselect", "0");
            enrollRow.set("note", null);
        }
        // The enrollment changes are saved before the delete. The delete filters on billid only,
        // so it removes all of the project's invite rows, not just those built from these
        // enrollments.
        PdsCommonUtils.saveDynamicObjects(enrollRows);
        DeleteServiceHelper.delete("src_supplierinvite", getQFilter(context).toArray());
    }

    /**
     * The existence check in process and the delete in unaudit both use this billid filter.
     */
    private QFilter getQFilter(ExtPluginContext context){
        long projectId = context.getBillObj().getLong("id");
        return new QFilter("billid", "=", projectId);
    }

    //判断已选供应商是否处于提交/通过状态
    private boolean isSelectSupplierAudited(ExtPluginContext context) {
        //获取当前项目
        long projectId = context.getBillObj().getLong("id");
        // The src_selectsupplier record is matched by its id against the project id.
        QFilter qfilters = new QFilter("id", "=", projectId);
        // The two status conditions are OR-ed together first and then AND-ed with the id
        // condition, so either a submitted or an audited status returns true.
        qfilters.and(new QFilter("billstatus", "=", BillStatusEnum.SUBMIT.getVal()).or("billstatus", "=", BillStatusEnum.AUDIT.getVal()));
        if(QueryServiceHelper.exists("src_selectsupplier", qfilters.toArray())){
            return true;
        }
        return false;

    }
}
