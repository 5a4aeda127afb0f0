/*
 * Before the transaction, each valid negotiation bill is routed either to negotiation-opening
 * handling or to ordinary audit handling. The parent project's open status is then refreshed. A
 * bill counts as an opening when its negotiatetype is one of the two offline types or the
 * operation key is "negopen".
 */
package kd.scm.src.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.SrcNegotiatetypeEnums;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.negopen.SrcNegOpenFacade;

import org.apache.commons.lang.StringUtils;

/**
 * <h3>磋商结果确认-审核</h3>
 *
 */
public class SrcNegotiateAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("template");
        e.getFieldKeys().add("tplentry.tmp_bizobject");
        e.getFieldKeys().add("tplentry.tmp_template");
        e.getFieldKeys().add("tplentry.srctplid");
        // negotiatetype decides the branch below, and project supplies the id passed to the status
        // refresh.
        e.getFieldKeys().add("negotiatetype");
        e.getFieldKeys().add("opentype");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("bizstatus");
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("turns");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs evt) {
        super.beforeExecuteOperationTransaction(evt);

        List<ExtendedDataEntity> dataEntitys = evt.getValidExtDataEntities();
        String opKey = evt.getOperationKey();
        for (ExtendedDataEntity extDataEntity : dataEntitys) {
            DynamicObject negBillObj = extDataEntity.getDataEntity();

            String negotiatetype = negBillObj.getString("negotiatetype");
            // The project primary key is read once and used after either branch.
            long projectId = SrmCommonUtil.getPkValue(negBillObj.getDynamicObject("project"));
            // 是否是磋商开标
            boolean isNegOpen = StringUtils.equals(SrcNegotiatetypeEnums.OFFLINE_PURLIST.getValue(), negotiatetype);
            isNegOpen = isNegOpen || StringUtils.equals(SrcNegotiatetypeEnums.OFFLINE_PACKAGE.getValue(), negotiatetype);
            // The three conditions are ORed. For example, a bill of another negotiation type under
            // the "negopen" key is still handled as an opening.
            isNegOpen = isNegOpen || StringUtils.equals("negopen", opKey);
            if (isNegOpen) {
                // Under the negopen key the business status update is skipped. It runs only for
                // offline-type bills reached through another operation key.
                if (!StringUtils.equals("negopen", opKey)) {
                    SrcNegOpenFacade.updateNegBizStatus(negBillObj);
                }
                // 磋商开标处理
                this.negOpenHandle(negBillObj, projectId);
            }
            else {// 磋商审核处理
                SrcNegOpenFacade.negAuditHandle(negBillObj);
            }
            // This runs for every bill whichever branch was taken. Two bills of the same project
            // refresh its status twice.
            SrcBidOpenFacade.setProjectOpenStatus(projectId);
        }
    }

    /**
     * 磋商开标处理
     *
     * @param billObj
     *            磋商单据对象
     * @param projectId
     *            寻源项目主键
     */
    private void negOpenHandle(DynamicObject billObj, long projectId) {
        // 生成评标明细和评标完成情况
        SrcNegOpenFacade.negOpenHandle(billObj);
        // 生成磋商开标明细
        SrcNegOpenFacade.negDetailsHandle(billObj);
    }
}
