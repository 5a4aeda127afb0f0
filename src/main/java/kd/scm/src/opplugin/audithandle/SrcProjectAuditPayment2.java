/*
 * Reloads the project bill, then runs several checks: its template lists the payment
 * configuration, its flow has a payment node, the next node is payment management, and the
 * configured fee way is C020701. When all pass, it submits and then audits the src_paymanage bill
 * that shares the project's key. Each failed check returns without change, and submit and audit
 * run only for the audit operation.
 */
package kd.scm.src.opplugin.audithandle;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.PdsBizNodeEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsFlowConfigUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.util.SrcBidCompTplUtil;

/**
 * <pre>
 *     下一节点为付款管理且付款方式为验收支付时，
 *     审核后自动提交并审核付款管理单
 * </pre>
 */
public class SrcProjectAuditPayment2 implements IExtPluginHandler {
    private static final long serialVersionUID = 1L;
    @Override
    public void process(ExtPluginContext context) {
        // 重新加载对象
        DynamicObject currBillObj = BusinessDataServiceHelper.loadSingle(context.getBillObj().getPkValue(),
                context.getBillObj().getDataEntityType().getName());

        // Component keys are read through the template entry on the reloaded bill.
        List<String> compKeys = TemplateUtil.getCompKeyListByTplEntry(currBillObj);
        if(!compKeys.contains("src_paymanage_cfg")) {
            return;
        }
        // 不存在付款节点则不处理
        if(PdsFlowConfigUtils.existsSpecificNode(currBillObj, PdsBizNodeEnums.PAYMANAGE.getValue()) == false) {
            return;
        }
        // Null when no next node is found, which the check below treats as not payment.
        String nextNodeNo = SrcBidCompTplUtil.getCurrNextNodeNo(currBillObj);
        // 下一节点是付款管理
        if(null == nextNodeNo || PdsBizNodeEnums.PAYMANAGE.getValue().equals(nextNodeNo) == false)
        {
            return;
        }
        // 付款管理配置要素
        DynamicObjectCollection feeCfgObjs = QueryServiceHelper.query(
                "src_paymanage_cfg",
                "id,feeway.id feewayid,feeway.number feeway",
                new QFilter[]{new QFilter("id", "=", SrmCommonUtil.getPkValue(currBillObj))});
        if(null == feeCfgObjs || feeCfgObjs.size() == 0)
        {
            return;
        }
        String feeway = feeCfgObjs.get(0).getString("feeway");
        // 验收支付
        if("C020701".equals(feeway) == false)
        {
            return;
        }
        // 付款管理单据
        DynamicObject payBillObj = BusinessDataServiceHelper.loadSingle(
                SrmCommonUtil.getPkValue(currBillObj),"src_paymanage");

        // For other operations the payment bill is loaded but left untouched.
        if (context.getOperationKey().equals("audit")) {
            autoAudit(payBillObj);
        }
    }

    /**
     * 自动审核
     */
    private void autoAudit(DynamicObject billObj)
    {
        // Audit is attempted only when submit returns a non-null, successful result.
        OperationResult result = PdsCommonUtils.doOperation(billObj, "submit");
        if(null != result && result.isSuccess())
        {
            result = PdsCommonUtils.doOperation(billObj, "audit");
        }
    }
}
