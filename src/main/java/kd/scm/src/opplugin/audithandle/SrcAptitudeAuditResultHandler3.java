/*
 * On audit or unaudit, moves the open score tasks of suppliers who failed qualification or
 * business review to status E and back. getUpdateSupPkgSet collects the keys of failed rows
 * (isaptitude 2) and the ids of their own score tasks, and records in the context's handle-ok flag
 * whether scoring is per purchase list item. updateInvalidScoreTask reads that flag to build keys
 * of the same shape for the bill's score tasks in status A, B or E. Audit backs up the current
 * status into bizstatus2 before setting E, and unaudit restores it from there and clears the
 * backup.
 */
package kd.scm.src.opplugin.audithandle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

public class SrcAptitudeAuditResultHandler3 implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        // 仅处理审核和反审核
        if (!context.getOperationKey().equals("audit") && !context.getOperationKey().equals("unaudit")) {
            // Other operations leave score tasks untouched.
            return;
        }
        // The flag is reset first, so it stays false when no result rows load.
        context.setHandleOk(false);
        // 资审不通过的评分任务本身不更新
        Set<Long> unUpdateIdSet = new HashSet<>();
        Set<String> supPkgSet = new HashSet<>();
        // Both sets are filled in place; this call must come before updateInvalidScoreTask because
        // it also sets the purchase-list flag that getKey depends on there.
        this.getUpdateSupPkgSet(context, supPkgSet, unUpdateIdSet);
        if (null == supPkgSet || supPkgSet.size() == 0) {
            return;
        }

        // 更新评分任务状态
        this.updateInvalidScoreTask(context, supPkgSet, unUpdateIdSet);
    }

    public void getUpdateSupPkgSet(ExtPluginContext context, Set<String> delSupPkgSet, Set<Long> unUpdateIdSet) {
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
            return;
        }
        // 是否按包管理
        boolean isByPackage = isByPackage(context);
        // 是否启用标的物级评分
        boolean isByPurlist = null != rows[0].get("scoretask.purlist");
        // The handle-ok flag carries the purchase-list decision, taken from the first row only, on
        // to updateInvalidScoreTask.
        context.setHandleOk(isByPurlist);
        for (DynamicObject row : rows) {
            DynamicObject taskObj = row.getDynamicObject("scoretask");
            if (null == taskObj) {
                continue;
            }
            // 需要更新的供应商/包
            if ("2".equals(row.getString("isaptitude"))) {
                // Example: supplier 101 in package 7 on list item 55, with packages and list items
                // both in use, gives 101_7_55.
                delSupPkgSet.add(getKey(taskObj, isByPackage, context.isHandleOk()));
                // 资审不通过的评分任务
                unUpdateIdSet.add(taskObj.getLong("id"));
            }
        }
    }

    public void updateInvalidScoreTask(ExtPluginContext context, Set<String> supPkgSet, Set<Long> unUpdateIdSet) {
        QFilter qfilters = new QFilter("project", "=", SrmCommonUtil.getPkValue(context.getBillObj()));
        // E is loaded too, so unaudit can find the tasks an audit moved to E.
        qfilters.and("bizstatus", "in", PdsCommonUtils.buildSet(new String[]{"A", "B", "E"}));
        String selectFields = DynamicObjectUtil.getSelectfields("src_scoretask", false);
        DynamicObject[] rows = BusinessDataServiceHelper.load("src_scoretask", selectFields, qfilters.toArray());
        if (rows.length == 0) {
            return;
        }

        boolean isByPackage = isByPackage(context);
        List<DynamicObject> scoreTasks = new ArrayList<>(rows.length);
        String supPkg;
        for (DynamicObject row : rows) {
            supPkg = getKey(row, isByPackage, context.isHandleOk());
            // A task changes only when its key matches a failing supplier and it is not one of the
            // failing tasks.
            if (supPkgSet.contains(supPkg) && !unUpdateIdSet.contains(row.getLong("id"))) {
                // 审核：备份和更新
                if (context.getOperationKey().equals("audit")) {
                    // The current status is backed up before E is set, unless an earlier audit
                    // already backed it up, so unaudit can restore it exactly.
                    if (StringUtils.isBlank(row.get("bizstatus2"))) {
                        row.set("bizstatus2", row.get("bizstatus"));
                    }
                    row.set("bizstatus", "E");
                    scoreTasks.add(row);
                }
                // 反审核：恢复
                else {
                    // Without a backup there is nothing to restore, so the task is left as it is
                    // and not saved.
                    if (!StringUtils.isBlank(row.get("bizstatus2"))) {
                        row.set("bizstatus", row.get("bizstatus2"));
                        row.set("bizstatus2", null);
                        scoreTasks.add(row);
                    }
                }
            }
        }

        // 保存评分任务状态
        if (scoreTasks.size() > 0) {
            PdsCommonUtils.saveDynamicObjects(scoreTasks);
        }
    }

    public DynamicObject[] getEntryRows(ExtPluginContext context, String entityName, String keyField) {
        long projectId = SrmCommonUtil.getPkValue(context.getBillObj());
        QFilter qfilters = new QFilter(keyField, "=", projectId);
        String selectFields = DynamicObjectUtil.getSelectfields(entityName, false);
        return BusinessDataServiceHelper.load(entityName, selectFields, qfilters.toArray());
    }

    private String getKey(DynamicObject obj, boolean isByPackage, boolean isByPurlist) {
        long supplierId = obj.getLong("supplier.id");
        long packageId = obj.getLong("package.id");
        // Package and list-item ids are always read but only appended when their flag is set; with
        // neither flag the key is just the supplier id, such as 101.
        long purlistId = obj.getLong("purlist.id");

        StringBuilder sb = new StringBuilder(String.valueOf(supplierId));
        if (isByPackage) {
            sb.append('_').append(String.valueOf(packageId));
        }
        if (isByPurlist) {
            sb.append('_').append(String.valueOf(purlistId));
        }
        return sb.toString();
    }

    private boolean isByPackage(ExtPluginContext context) {
        // Keys include the package id only when managetype is 2.
        return context.getBillObj().getString("managetype").equals("2");
    }
}
