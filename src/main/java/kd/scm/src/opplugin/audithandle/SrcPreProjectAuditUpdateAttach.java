/*
 * Clones the attachments of the source demand component onto the project object.
 */
package kd.scm.src.opplugin.audithandle;

import java.util.Set;

import kd.scm.pds.common.attach.AttachmentUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * <pre>
 *    APP: 战略云->采购寻源
 *    场景： 立项业务单审核后，复制需求单 附件
 * </pre>
 */
public class SrcPreProjectAuditUpdateAttach implements IExtPluginHandler {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        // A one-element id set, so only the context's source object is read; the initializer sets
        // it to the first demand found.
        Set<String> srcBillIds = PdsCommonUtils.buildSet(new String[]{context.getSourceObj().getString("id")});
        AttachmentUtils.cloneAttachments("src_demand_comp", srcBillIds, "src_project", context.getProjectObj(), null);
    }
}
