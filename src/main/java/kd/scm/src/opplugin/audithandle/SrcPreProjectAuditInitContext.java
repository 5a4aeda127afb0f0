package kd.scm.src.opplugin.audithandle;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * <pre>
 *     领域： 战略云-采购寻源
 *     场景： 初始化立项单及需求单上下文
 * </pre>
 */
public class SrcPreProjectAuditInitContext implements IExtPluginHandler {
    private static final long serialVersionUID = 1L;

    /**
     * The project is loaded first, and its demand components are then found by parentid, which
     * holds the project id as a string; a project with none ends the handling as failed.
     */
    @Override
    public void process(ExtPluginContext context) {
        // 立项
        DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(
                context.getProjectId(), "src_project");
        context.setProjectObj(projectObj);
        // 需求
        QFilter qfilter = new QFilter("parentid", "=", String.valueOf(context.getProjectId()));
        DynamicObject[] rows = PdsCommonUtils.loadBillObjsByQFilter("src_demand_comp", qfilter);
        context.setSourceObjs(Arrays.asList(rows));
        // 没有需求时，后续处理无从更新，结束处理
        if (rows.length == 0) {
            context.setSucced(false);
            context.setMessage(ResManager.loadKDString("立项单没有对应的需求单。", "SrcPreProjectAuditInitContext_0",
                    "scm-src-opplugin", new Object[0]));
            return;
        }
        // 默认第一条
        context.setSourceObj(rows[0]);
    }
}
