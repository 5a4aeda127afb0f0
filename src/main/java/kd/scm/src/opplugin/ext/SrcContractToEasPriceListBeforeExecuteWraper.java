/*
 * Sends the primary keys of all selected bills to an integration flow, following the same pattern
 * as the combined price-list and source-list push. Here each row result has a single status. On
 * success it supplies the ids that are written to pricelistid and sourcelistid, and no numbers are
 * written.
 */
package kd.scm.src.opplugin.ext;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.pds.common.extplugin.IExtendPlugin;

/**
 * 合同下推采购价目表(EAS系统)
 */
public class SrcContractToEasPriceListBeforeExecuteWraper implements IExtendPlugin {

    @SuppressWarnings("unchecked")
	@Override
    public void excute(AbstractOperationServicePlugIn plugin, BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Object> inputs = new ArrayList<Object>(1);
        
        for(DynamicObject dataEntity: dataEntities) {
        	// One call covers every selected bill.
        	inputs.add(dataEntity.getPkValue());
        }
        
        OperationResult operationResult = plugin.getOperationResult();
        // 收集所有的错误信息
        List<OperateErrorInfo> allErrorInfo = new ArrayList<OperateErrorInfo>(16);
        //是否执行成功标签
        boolean flag = false;
        try {
        	//调用集成服务流程，返回各分录的处理结果
        	Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc",
            		"iscb", "IscFlowService", "execute", new Object[] {"KD_SRM_SRC_CONTRACT_TO_PRICELIST(EAS)", inputs});
            
            // A null flow result cancels the operation and returns early, with no message.
            if(resultMap == null) {
            	e.setCancel(true);
            	return;
            }
            
            LinkedHashMap<String,Object> outputMap =  (LinkedHashMap<String, Object>) resultMap.get("output");
            if(outputMap != null) {
            	LinkedHashMap<String,Object>  resResultMap = (LinkedHashMap<String, Object>) outputMap.get("resResultMap");
           
            	for(DynamicObject dataEntity: dataEntities) {
                	DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
                	
                	for(DynamicObject entry : entryentity) {
                		// Results are matched by the row id as a string. A row absent from the map
                		// is skipped silently.
                		LinkedHashMap<String,String> infos = (LinkedHashMap<String, String>) resResultMap.get(entry.getString("id"));
                		if(infos == null) {
                			continue;
                		}
                		
                		String status = infos.get("status");
                		// A status of "200" sets both ids together. Any other status leaves both
                		// unchanged and adds one message for the row.
                		if("200".equals(status)) {
                			entry.set("pricelistid", infos.get("supplierPriceId"));
                			entry.set("sourcelistid", infos.get("approvedSupplierId"));
                			
                			//只要有一行成功了，便为成功
                			flag = true;
                		}else {
                			// For example, seq 5 with error text E produces "第5行E".
                			String msg = MessageFormat.format(ResManager.loadKDString("第{0}行{1}",
                					"SrcContractToEasPriceListBeforeExecuteWraper_0", "scm-src-opplugin"), entry.getInt("seq"), infos.get("error"));
                			this.addErrorInfo(msg, allErrorInfo);
                		}
                	}
            	}
            }       	
        }catch(Exception e1) {
        	// The exception message is collected like a row error. Rows that succeeded before the
        	// exception still count toward the flag.
        	this.addErrorInfo(e1.getMessage(), allErrorInfo);
        }
        
        // If no row of any bill succeeded, including when the output or results are missing, the
        // operation is cancelled.
        if(!flag) {
        	e.setCancel(true);
        }
        
        // The list is reversed, so the most recent message is shown first.
        Collections.reverse(allErrorInfo);
        operationResult.getAllErrorInfo().addAll(allErrorInfo);
        
    }

	/**
	 * Every message is added at Info level.
	 */
	protected void addErrorInfo(String message, List<OperateErrorInfo> allErrorInfo) {
        // 增加错误信息
        OperateErrorInfo error = new OperateErrorInfo();
        error.setLevel(ErrorLevel.Info);
        error.setMessage(message);
        allErrorInfo.add(error);
    }

	
}
