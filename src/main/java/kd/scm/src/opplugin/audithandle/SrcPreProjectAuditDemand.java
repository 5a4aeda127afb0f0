/*
 * Runs the context's current operation key on the source demand object, so the demand bill goes
 * through the same operation as the project.
 */
package kd.scm.src.opplugin.audithandle;

import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * <pre>
 *     领域： 战略云-采购寻源
 *     场景： 对来源需求单执行当前操作
 * </pre>
 */
public class SrcPreProjectAuditDemand implements IExtPluginHandler {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        // 需求单执行相同操作
        PdsCommonUtils.doOperation(context.getSourceObj(), context.getOperationKey());
    }
}
