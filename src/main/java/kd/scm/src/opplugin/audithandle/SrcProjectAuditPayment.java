/*
 * Sets the project's src_paymanage bill to audited on the audit operation, and back to saved on
 * any other. This runs only when the project's component list holds src_paymanage_cfg and the flow
 * has no payment node. The payment bill is loaded by the project id.
 */
package kd.scm.src.opplugin.audithandle;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.enums.PdsBizNodeEnums;
import kd.scm.pds.common.enums.ProcessStatusEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsFlowConfigUtils;
import kd.scm.pds.common.util.TemplateUtil;

// 付款管理-审核后执行
//src_paymanage 付款管理
public class SrcProjectAuditPayment implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        List<String> compKeys = TemplateUtil.getCompKeyList(context.getBillObj());
        if(!compKeys.contains("src_paymanage_cfg"))
            return;
        //判断现在立项存不存在付款节点
        if(PdsFlowConfigUtils.existsSpecificNode(context.getBillObj(), PdsBizNodeEnums.PAYMANAGE.getValue()))
            return;
        // Loaded by the project id, so the payment bill shares the project's key.
        DynamicObject paymanageObj = BusinessDataServiceHelper.loadSingle(context.getProjectId(), "src_paymanage");
        // Any operation key other than audit takes the else branch, which clears auditor and audit
        // date and sets the status back to processing.
        if(context.getOperationKey().equals("audit")){
            paymanageObj.set("billstatus", BillStatusEnum.AUDIT.getVal());
            paymanageObj.set("auditor", RequestContext.get().getCurrUserId());
            paymanageObj.set("auditdate", TimeServiceHelper.now());
            paymanageObj.set("bizstatus", ProcessStatusEnums.PROCESSED.getValue());
        }else{
            paymanageObj.set("billstatus", BillStatusEnum.SAVE.getVal());
            paymanageObj.set("auditor", null);
            paymanageObj.set("auditdate", null);
            paymanageObj.set("bizstatus", ProcessStatusEnums.PROCESSING.getValue());
        }
        PdsCommonUtils.saveDynamicObjects(paymanageObj);
    }
}
