/*
 * On audit or unaudit, marks the quote items of suppliers who failed qualification or business
 * review as invalid, or restores them. getUpdateSupPkgSet reads the result rows, which are limited
 * by score-task base type on business review and compare bills, returns the keys of rows with
 * isaptitude 2, and stores in the context's handle-ok flag whether scoring is per purchase list
 * item. updateInvalidPurlist then loads the bill's quote items and changes those whose key is in
 * that set, using the same flag to pick the key shape and to decide whether review fields change
 * too. The two must run in that order because of the shared flag.
 */
package kd.scm.src.opplugin.audithandle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 资审未通过供应商的报价项处理
 *
 */
public class SrcAptitudeAuditResultHandler4 implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        if (!context.getOperationKey().equals("audit") && !context.getOperationKey().equals("unaudit")) {
            return;
        }
        // Reset so the flag stays false when no result rows load.
        context.setHandleOk(false);
        // 资审不通过的供应商-包
        Set<String> supPkgSet = getUpdateSupPkgSet(context);
        if (null == supPkgSet || supPkgSet.size() == 0) {
            return;
        }

        // 更新供应商报价项状态
        updateInvalidPurlist(context, supPkgSet);
    }

    public Set<String> getUpdateSupPkgSet(ExtPluginContext context) {
        DynamicObject[] rows = null;
        // 资审结果
        if ("src_aptitudeaudit".equals(context.getEntityId())) {
            rows = getEntryRows(context, "src_aptituderesultf7", "billid");
        }
        else if ("src_aptitudeaudit2".equals(context.getEntityId())) {
            rows = getEntryRows(context, "src_aptituderesult2f7", "billid");
        }
        // 商务评审
        else {
            rows = getEntryRows(context, "src_bidassess_tec", "billid");
        }
        if (null == rows || rows.length == 0) {
            // null rather than an empty set; process treats both as nothing to do.
            return null;
        }
        Set<String> supPkgSet = new HashSet<>();
        // 是否按包管理
        boolean isByPackage = isByPackage(context);
        // 是否启用标的物级评分
        boolean isByPurlist = null != rows[0].get("scoretask.purlist");
        // Purchase-list scoring is decided from the first row only and passed on through the
        // handle-ok flag.
        context.setHandleOk(isByPurlist);
        for (DynamicObject row : rows) {
            DynamicObject taskObj = row.getDynamicObject("scoretask");
            if (null == taskObj) {
                continue;
            }
            // 需要更新的供应商-包
            if ("2".equals(row.getString("isaptitude"))) {
                // No task ids are collected here, so every quote item with a matching key is
                // updated.
                supPkgSet.add(getKey(taskObj, isByPackage, context.isHandleOk()));
            }
        }
        return supPkgSet;
    }

    public void updateInvalidPurlist(ExtPluginContext context, Set<String> supPkgSet) {
        QFilter qfilters = new QFilter("project", "=", SrmCommonUtil.getPkValue(context.getBillObj()));
        // Only quoted, opened or already invalid items whose review status is not terminated are
        // considered.
        qfilters.and("entrystatus", "in", PdsCommonUtils.buildSet(new String[]{ProjectStatusEnums.QUOTED.getValue(), ProjectStatusEnums.OPENED.getValue(), ProjectStatusEnums.INVALID.getValue()}));
        qfilters.and("entrystatus2", "!=", ProjectStatusEnums.TERMINATED.getValue());
        // 供应商、包、状态、评审状态、报价项、排名、评语、综合评语
        String selectFields = "supplier,package,entrystatus,entrystatus2,id purlist.id,rank,result,sysresult";
        DynamicObject[] rows = BusinessDataServiceHelper.load("src_purlistf7", selectFields, qfilters.toArray());
        if (rows.length == 0) {
            return;
        }

        boolean isByPackage = isByPackage(context);
        List<DynamicObject> purlistList = new ArrayList<>(rows.length);
        String supPkg;
        for (DynamicObject row : rows) {
            supPkg = getKey(row, isByPackage, context.isHandleOk());
            // With purchase-list scoring off the key is supplier or supplier_package, so every
            // item of a failing supplier matches.
            if (supPkgSet.contains(supPkg)) {
                // 审核：无效置于最后：entryStatus、entryStatus2、rank、result、sysResult
                if (context.getOperationKey().equals("audit")) {
                    // 状态无效
                    row.set("entrystatus", ProjectStatusEnums.INVALID.getValue());
                    // 标的物级评分时更新评审状态
                    if (context.isHandleOk()) {
                        // 商务评审：无效
                        row.set("entrystatus2", ProjectStatusEnums.INVALID.getValue());
                        // 排名：0
                        row.set("rank", 0);
                        // 评语(空)
                        row.set("result", null);
                        // 综合评语(空)
                        row.set("sysresult", null);
                    }
                    // Without per-item scoring only entrystatus changes on audit; with it, review
                    // status, rank and both remarks are reset too.
                    purlistList.add(row);
                }
                // 反审核：恢复报价
                else {
                    // No earlier status is kept, so this branch sets OPENED whatever the item held
                    // before audit; process only lets unaudit reach it.
                    row.set("entrystatus", ProjectStatusEnums.OPENED.getValue());
                    // 标的物级评分时清空评审状态
                    if (context.isHandleOk()) {
                        row.set("entrystatus2", null);
                    }
                    purlistList.add(row);
                }
            }
        }

        // 恢复/更新报价
        if (purlistList.size() > 0) {
            // Only changed items are saved, and nothing is saved when none match.
            PdsCommonUtils.saveDynamicObjects(purlistList);
        }
    }

    public DynamicObject[] getEntryRows(ExtPluginContext context, String entityName, String keyField) {
        long projectId = SrmCommonUtil.getPkValue(context.getBillObj());
        QFilter qfilters = new QFilter(keyField, "=", projectId);

        String nodeName = context.getBillObj().getDataEntityType().getName();
        // The bill's own entity decides which score tasks count: src_bidassess excludes base type
        // 2, src_compare keeps only base type 2, and other bills are not filtered on it.
        if ("src_bidassess".equals(nodeName)) {
            qfilters.and("scoretask.basetype", "!=", "2");
        }
        else if ("src_compare".equals(nodeName)) {
            qfilters.and("scoretask.basetype", "=", "2");
        }

        String selectFields = DynamicObjectUtil.getSelectfields(entityName, false);
        return BusinessDataServiceHelper.load(entityName, selectFields, qfilters.toArray());
    }

    private String getKey(DynamicObject obj, boolean isByPackage, boolean isByPurlist) {
        long supplierId = obj.getLong("supplier.id");
        long packageId = obj.getLong("package.id");
        long purlistId = 0;
        // 供应商报价
        if ("src_purlistf7".equals(obj.getDataEntityType().getName())) {
            // A quote item row is itself the list item, so its own id forms the list-item part of
            // the key, matching purlist.id on the result side.
            purlistId = obj.getLong("id");
        }
        // 商务评审结果
        else {
            purlistId = obj.getLong("purlist.id");
        }

        StringBuilder sb = new StringBuilder(String.valueOf(supplierId));
        if (isByPackage) {
            sb.append('_').append(String.valueOf(packageId));
        }
        // Example: supplier 101, package 7, item 55 with both flags gives 101_7_55; with only
        // packages in use, 101_7.
        if (isByPurlist) {
            sb.append('_').append(String.valueOf(purlistId));
        }
        return sb.toString();
    }

    private boolean isByPackage(ExtPluginContext context) {
        return context.getBillObj().getString("managetype").equals("2");
    }
}
