/*
 * Checks the basic-information component of a sourcing project against the src_project record and
 * the sourcing flow's configuration. The bill is saved, and then the src_project record with the
 * same primary key is loaded. Each mismatch or missing setting appends a localized message to one
 * builder. Only if any were collected is getUnSuccedResult called, once, with the combined text.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.util.SrcBidCompTplUtil;

/**
 * 基本信息组件校验类：
 * 1、开标方式能否开技术开商务
 */
public class SrcProjectBaseInfoValidator  implements ISrcValidator{

	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData context) {
        StringBuilder sb = new StringBuilder();
        DynamicObject billObj = context.getBillObj(); 
        // loadSingle reads the stored record, so the bill is saved first. The comparisons below
        // then run between the in-memory bill and the stored project.
        PdsCommonUtils.saveDynamicObjects(billObj);
        DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(billObj.getPkValue(), "src_project");
        // Open type 2 needs both a src_bidassess node and a src_compare node in the project's
        // flow; missing either one adds the message.
        if("2".equals(billObj.getString("opentype"))) {
            if(!SrcBidCompTplUtil.hasNode(projectObj, "src_bidassess") || !SrcBidCompTplUtil.hasNode(projectObj, "src_compare")) {
                sb.append(ResManager.loadKDString("当前流程没有开技术标节点和开商务标节点，开标方式不能为“先开技术后开商务”。", "SrcProjectBaseInfoValidator_0", "scm-src-opplugin", new Object[0])); 
            }
        }
        // Each of the four header fields is compared on its own, so one bill can collect up to
        // four mismatch messages.
        if(!billObj.getString("managetype").equals(projectObj.getString("managetype"))) {
            sb.append(ResManager.loadKDString("寻源项目表头的管理方式与基本信息组件不一致，请重新选择。", "SrcProjectBaseInfoValidator_1", "scm-src-opplugin", new Object[0]));
        }
        if(!billObj.getString("taxtype").equals(projectObj.getString("taxtype"))) {
            sb.append(ResManager.loadKDString("寻源项目表头的价格录入方式与基本信息组件不一致，请重新选择。", "SrcProjectBaseInfoValidator_2", "scm-src-opplugin", new Object[0]));
        }
        if(!billObj.getString("decisiontype").equals(projectObj.getString("decisiontype"))) {
            sb.append(ResManager.loadKDString("寻源项目表头的决标方式与基本信息组件不一致，请重新选择。", "SrcProjectBaseInfoValidator_3", "scm-src-opplugin", new Object[0]));
        }
        if(!billObj.getString("tendertype").equals(projectObj.getString("tendertype"))) {
            sb.append(ResManager.loadKDString("寻源项目表头的招标方式与基本信息组件不一致，请重新选择。", "SrcProjectBaseInfoValidator_4", "scm-src-opplugin", new Object[0]));
        }
        // The flow is taken from the loaded project's srctype, not from the bill, and
        // isNeedNegotiateControl defaults to false when the parameter is not set.
        long sourceFlowId = SrmCommonUtil.getPkValue(projectObj.getDynamicObject("srctype"));
        boolean isNeedNegotiateControl = ExtParameterUtils
                .convertToBoolen(ExtParameterUtils.getExtParameterValueById("pds_flowconfig",
                        sourceFlowId, "isNeedNegotiateControl", false, SrmCommonUtil.getPkValue(projectObj)));
        // With negotiation control on, a null negscheme on the bill adds a message; with it off,
        // negscheme is not checked.
        if(isNeedNegotiateControl && null == billObj.get("negscheme")) {
            sb.append(ResManager.loadKDString("本流程需要进行议价管控，请选择议价管控方案。", "SrcProjectBaseInfoValidator_5", "scm-src-opplugin", new Object[0]));
        }
        
		if(sb.length() > 0)
		   this.getUnSuccedResult(context, sb.toString());
		
	}

}
