/*
 * Copies mapped fields from the source demand component onto the project, and separately onto its
 * src_project_base record. Each copy happens only when the field mapper returns properties for
 * that target. Before it is saved, the project also gets the demand's key as its source and the
 * first demand entry's key as its scene. The context's source and project objects must already be
 * set.
 */
package kd.scm.src.opplugin.audithandle;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * <pre>
 *    APP: 战略云->采购寻源
 *    场景： 立项业务单审核后，按需求单更新项目基本信息
 * </pre>
 */
public class SrcPreProjectAuditUpdateBaseinfo implements IExtPluginHandler {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        updateBaseinfo(context);
    }
    /**
     * 更新项目相关信息
     */
    public void updateBaseinfo(ExtPluginContext context)
    {
        // A null or empty mapper list skips the whole project update, source and scene included.
        List<String> properties = PdsCommonUtils.getPropertiesFromFieldMapper2(
                "src_demand_comp","src_project");
        if (null != properties && properties.size() > 0)
        {
            PdsCommonUtils.copyDynamicObjectValue2(context.getSourceObj(), context.getProjectObj(),
                    properties, Collections.emptySet(), -1, null);
            // 来源需求单
            context.getProjectObj().set("source", context.getSourceObj().getPkValue());
            // 执行场景
            DynamicObjectCollection rows = context.getSourceObj().getDynamicObjectCollection("entry");
            // Only the first entry row is used; with no rows the scene keeps its current value.
            if (rows.size() > 0) {
                context.getProjectObj().set("scene",
                        rows.get(0).getPkValue());
            }
            PdsCommonUtils.saveDynamicObjects(context.getProjectObj());
        }
        properties = PdsCommonUtils.getPropertiesFromFieldMapper2(
                "src_demand_comp","src_project_base");
        if (null != properties && properties.size() > 0)
        {
            // Loaded with the project's primary key, so the base record shares the project's id.
            DynamicObject baseObj = BusinessDataServiceHelper.loadSingle(context.getProjectObj().getPkValue(),
                    "src_project_base");
            PdsCommonUtils.copyDynamicObjectValue2(context.getSourceObj(), baseObj,
                    properties, Collections.emptySet(), -1, null);
            PdsCommonUtils.saveDynamicObjects(baseObj);
        }
    }
}
