/*
 * After a project is deleted, unlinks the rows that pointed at it along two independent paths.
 * src_demandf7two rows lose their project and scene. src_detail rows whose parent bill's isproject
 * is not "0" get status A, with demand quantity and project cleared. Each path filters by the
 * bill's primary key and saves only when rows match.
 */
package kd.scm.src.opplugin.audithandle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * <pre>
 *    APP: 战略云->采购寻源
 *    场景： 项目删除后，更新需求申请的状态
 * </pre>
 */
public class SrcProjectDeleteUpdateApplyStatus implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        updateDemandStatus(context);    //战略云平台跟需求申请建立关联关系(关联需求单)
        updateApplyStatus(context);     //云采购不使用平台关联需求单，使用需求申请建立关联关系
    }

    /**
     * 更新需求单状态
     */
    public void updateDemandStatus(ExtPluginContext context)
    {
        // 关联需求
        QFilter qfilter = new QFilter("project", "=", SrmCommonUtil.getPkValue(context.getBillObj()));
        // Only project and scene are loaded, the two fields cleared below.
        DynamicObject[] rows = BusinessDataServiceHelper.load(
                "src_demandf7two","project,scene", qfilter.toArray());
        // No linked demand rows, so nothing is saved.
        if (rows.length == 0) {
            return;
        }
        for (DynamicObject row: rows)
        {
            row.set("project", null);
            row.set("scene", null);
        }
        PdsCommonUtils.saveDynamicObjects(rows);
    }
    /**
     * 更新需求申请状态
     */
    public void updateApplyStatus(ExtPluginContext context)
    {
        // 关联需求
        QFilter qfilter = new QFilter("project", "=", SrmCommonUtil.getPkValue(context.getBillObj()));
        // Keeps only rows whose parent bill's isproject value is not "0".
        qfilter.and("billid.isproject","!=","0");
        // Only the three fields reset below are loaded.
        DynamicObject[] rows = BusinessDataServiceHelper.load(
                "src_detail", "demandstatus,demandqty,project", qfilter.toArray());
        if (rows.length == 0) {
            return;
        }
        for (DynamicObject row: rows)
        {
            row.set("demandstatus", "A");
            row.set("demandqty", null);
            row.set("project", null);
        }
        PdsCommonUtils.saveDynamicObjects(rows);
    }
}
