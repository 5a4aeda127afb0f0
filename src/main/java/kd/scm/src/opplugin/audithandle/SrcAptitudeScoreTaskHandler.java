/*
 * On audit, this handler pushes the scoring task for all opened bids. It skips the push if the
 * flow configuration marks scoring tasks as manual, if the project has no bid-open configuration
 * with entrystatus "A", or if nothing has been technically or commercially opened. The flow
 * parameter isopenbysupplier decides whether openings are checked per supplier (src_supplieropen)
 * or per package (src_bidopenpackage). Other operations do nothing.
 */
package kd.scm.src.opplugin.audithandle;

import java.util.Collections;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;

/**
 * 推送评分计算任务
 *
 */
public class SrcAptitudeScoreTaskHandler implements ISrcAptitudeAuditAfterHandler {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        if(context.getOperationKey().equals("audit")){
            //流程配置上勾选了评分任务手工推送时，不自动推送
            long sourceFlowId = SrmCommonUtil.getPkValue(context.getBillObj().getDynamicObject("srctype"));
            // The flow parameter is looked up by the flow id from srctype and the bill's primary
            // key. It defaults to false when unset, which means automatic pushing.
            boolean isManualScoreTask =ExtParameterUtils.convertToBoolen( ExtParameterUtils.getExtParameterValueById(
                    "pds_flowconfig",
                    sourceFlowId,
                    "ismanualscoretask",
                    false,SrmCommonUtil.getPkValue(context.getBillObj())));
            if(isManualScoreTask){
                return;
            }
            //开标配置不存在
            QFilter cfgFilter = new QFilter("billid","=",context.getProjectId());
            cfgFilter.and("entrystatus","=","A");
            if(!QueryServiceHelper.exists("src_bidopenconfig", cfgFilter.toArray())) {return;}
            //包件开标不存在技术开标或商务开标
            QFilter openFilter = new QFilter("billid","=",context.getProjectId());
            // The technical and commercial conditions are OR-ed and then AND-ed with billid, so
            // one opened side is enough.
            openFilter.and(new QFilter("istecopen","=","1").or("isbizopen","=","1"));
            //按供应商开标配置
            boolean isOpenBySupplier = ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById(
                    "pds_flowconfig",
                    sourceFlowId,
                    "isopenbysupplier",
                    false,SrmCommonUtil.getPkValue(context.getBillObj())));
            //不存在已开标的供应商或包件时，不推送
            if(isOpenBySupplier){
                // In per-supplier mode, only supplier-level opening records count.
                if(!QueryServiceHelper.exists("src_supplieropen", openFilter.toArray())) {
                    return;
                }
            }else {
                if(!QueryServiceHelper.exists("src_bidopenpackage", openFilter.toArray())) {
                    return;
                }
            }
            // The "allopen" mode is passed with an empty list and a null first argument.
            SrcBidOpenFacade.pushScoreTask(null, context.getBillObj(), "allopen", Collections.emptyList());
        }
    }
}
