/*
 * Copies qualification results from a qualification or business review bill onto the related
 * supplier records of the same bill on audit, and clears them on unaudit. getResultMap reduces the
 * bill's result rows to one row per supplier or supplier-and-package key and stores that map in
 * the context's param map, which every later step reads. process then runs the enrolment,
 * invitation, bid-opening, bid-document and, where suppliers reply to qualification,
 * qualification-task handlers in turn. Each loads its rows by the bill id and passes them to
 * updateAptitudeStatus, which looks up each row's key in the shared map. getResultMap must run
 * first, because the handlers only read that map.
 */
package kd.scm.src.opplugin.audithandle;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.util.SrcAptitudeUtils;

public class SrcAptitudeAuditResultHandler2 implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        // 汇总资审结果
        getResultMap(context);
        // If no result rows were loaded the map is not replaced, so this check rests on whatever
        // the context held before; an empty or missing map ends the run.
        if (null == context.getParamMap() || context.getParamMap().size() == 0) {
            return;
        }
        // 报名供应商
        handleEnrollSupplier(context);
        // 邀请供应商
        handleInviteSupplier(context);
        // 开标资格供应商
        handleTenderSupplier(context);
        // 拟邀标书信息
        handleBiddoc(context);
        // 资格审查任务
        handleAptitudeTask(context);
    }

    protected void getResultMap(ExtPluginContext context) {
        DynamicObject[] rows = null;
        boolean isAptitude = false;
        // 资审结果
        if ("src_aptitudeaudit".equals(context.getEntityId())) {
            // isAptitude marks the two qualification bills, which resolve duplicate keys by
            // preferring a pass; the business review entity below does not set it.
            rows = getEntryRows(context, "src_aptituderesultf7", "billid");
            isAptitude = true;
        }
        else if ("src_aptitudeaudit2".equals(context.getEntityId())) {
            rows = getEntryRows(context, "src_aptituderesult2f7", "billid");
            isAptitude = true;
        }
        // 商务评审
        else {
            rows = getEntryRows(context,"src_bidassess_tec", "billid");
        }
        if (rows.length == 0) {
            return;
        }

        // 资格审查结果：供应商-包 是否资格
        Map<Object, Object> resultMap = new HashMap<>(rows.length);
        boolean isByPackage = PdsCommonUtils.isByPackage(context.getBillObj());
        // Whether results are scored per purchase list item is decided from the first row only and
        // applied to all rows.
        boolean isByPurlist = null != rows[0].get("scoretask.purlist");
        DynamicObject taskObj;
        for (DynamicObject row : rows) {
            taskObj = row.getDynamicObject("scoretask");
            // Only results of score tasks in status D count; all others are ignored.
            if (null == taskObj || !"D".equals(taskObj.getString("bizstatus"))) {
                continue;
            }
            // 跳过标的物级的结果
            if (taskObj.getLong("purlist.id") > 0) {
                continue;
            }
            String current = row.getString("isaptitude");
            // Blank or 0 means no decision yet, and such a row must not replace a decided one.
            if (StringUtils.isBlank(current) || current.equals("0")) {
                continue;
            }
            // The key comes from getSup_Pkg_Key and must match the one updateAptitudeStatus builds
            // from the target rows.
            Object key = PdsCommonUtils.getSup_Pkg_Key(taskObj, isByPackage);
            DynamicObject obj = (DynamicObject) resultMap.get(key);
            if (null == obj) {
                resultMap.put(key, row);
            } else {
                // 商务评审（非标的物级）取不合格优先（2），其余取合格优先（1）
                if (!isAptitude && !isByPurlist) {
                    // The values are compared as strings, and here the larger one wins, so a 2
                    // (fail) from any row beats a 1 for the same key.
                    if (obj.getString("isaptitude").compareTo(current) < 0) {
                        resultMap.put(key, row);
                    }
                } else {
                    // Here the smaller value wins: with rows 2 and 1 for one key, the 1 (pass) is
                    // kept.
                    if (obj.getString("isaptitude").compareTo(current) > 0) {
                        resultMap.put(key, row);
                    }
                }
            }
        }
        // The map is shared through the context instead of being returned; the handle methods read
        // it back through getParamMap.
        context.setParamMap(resultMap);
    }

    /**
     * 处理报名供应商
     *
     * @param context 插件上下文
     */
    protected void handleEnrollSupplier(ExtPluginContext context) {
        DynamicObject[] rows = getEntryRows(context, "src_enrollsupplier", "billid");
        updateAptitudeStatus(context, rows);
    }

    /**
     * 处理邀请供应商
     *
     * @param context 插件上下文
     */
    protected void handleInviteSupplier(ExtPluginContext context) {
        DynamicObject[] rows = getEntryRows(context, "src_supplierinvite", "billid");
        updateAptitudeStatus(context, rows);
    }

    /**
     * 处理投标供应商
     *
     * @param context 插件上下文
     */
    protected void handleTenderSupplier(ExtPluginContext context) {
        DynamicObject[] rows = getEntryRows(context, "src_bidopensupplier", "billid");
        updateAptitudeStatus(context, rows);
    }

    /**
     * 处理拟邀标书
     *
     * @param context 插件上下文
     */
    protected void handleBiddoc(ExtPluginContext context) {
        // Bid documents link to the bill through project rather than billid.
        DynamicObject[] rows = getEntryRows(context, "src_biddoctplf7", "project");
        updateAptitudeStatus(context, rows);
    }

    /**
     * 处理资格审查任务
     *
     * @param context 插件上下文
     */
    protected void handleAptitudeTask(ExtPluginContext context) {
        // 供应商响应资审结果
        if (SrcAptitudeUtils.isSupplierReplyAptitude(context.getBillObj())) {
            // Qualification tasks are only updated when the bill says suppliers reply to
            // qualification.
            DynamicObject[] rows = getEntryRows(context, "src_aptitudetask", "project");
            this.updateAptitudeStatus(context, rows);
        }
    }

    /**
     * 更新资格审查结果状态
     *
     * @param context 插件上下文
     * @param rows 需要更新的数据
     */
    protected void updateAptitudeStatus(ExtPluginContext context, DynamicObject[] rows) {
        // Returning here also skips the save when a target entity has no rows for this bill.
        if (rows.length == 0) {
            return;
        }
        Map<Object, Object> resultMap = context.getParamMap();
        Object key;
        DynamicObject resultObj;
        boolean isByPackage = PdsCommonUtils.isByPackage(context.getBillObj());
        // 审核写入资审结果
        if (context.getOperationKey().equals("audit")) {
            for (DynamicObject row : rows) {
                key = PdsCommonUtils.getSup_Pkg_Key(row, isByPackage);
                resultObj = (DynamicObject) resultMap.get(key);
                if (null != resultObj) {
                    Object  value = resultObj.getString("isaptitude");
                    // The entity of the first row decides the field name for the whole batch:
                    // qualification tasks store the result in aptituderesult, every other entity
                    // in isaptitude.
                    if (rows[0].getDataEntityType().getName().equals("src_aptitudetask")) {
                        row.set("aptituderesult", value);
                    }
                    else {
                        row.set("isaptitude", value );
                    }
                    // The note is taken from the same chosen result row as the value.
                    row.set("aptitudenote", resultObj.getString("aptitudenote"));
                }
            }
        }
        // 反审核清空
        else {
            // Any operation key other than audit resets the field to 0 and clears the note, but
            // only for rows whose key is in the map.
            for (DynamicObject row : rows) {
                key = PdsCommonUtils.getSup_Pkg_Key(row, isByPackage);
                resultObj = (DynamicObject) resultMap.get(key);
                if (null != resultObj) {
                    if (rows[0].getDataEntityType().getName().equals("src_aptitudetask")) {
                        row.set("aptituderesult", "0");
                    }
                    else {
                        row.set("isaptitude", "0");
                    }

                    
                    row.set("aptitudenote", null);
                }
            }
        }
        // Every loaded row is saved, including rows without a matching key, which stay unchanged.
        PdsCommonUtils.saveDynamicObjects(rows);
    }

    protected DynamicObject[] getEntryRows(ExtPluginContext context, String entityName, String keyField) {
        long projectId = SrmCommonUtil.getPkValue(context.getBillObj());
        QFilter qfilters = new QFilter(keyField, "=", projectId);
        String selectFields = DynamicObjectUtil.getSelectfields(entityName, false);
        return BusinessDataServiceHelper.load(entityName, selectFields, qfilters.toArray());
    }
}
