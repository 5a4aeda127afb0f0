/*
 * Before the operation runs, sends the primary keys of all selected bills to an integration flow.
 * It then matches each entry row of each bill, by the row's id, against the flow's per-row
 * results. Each result has two parts, one for the price list and one for the source list. A
 * successful part writes its number and id back onto the row; a failed part becomes an Info-level
 * message. The operation is cancelled unless at least one part of one row succeeded, and the
 * collected messages are reversed and appended to the operation result.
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
 * 合同下推采购价目表、货源清单
 */
public class SrcContractPriceListBeforeExecuteWraper implements IExtendPlugin {

    @SuppressWarnings("unchecked")
	@Override
    public void excute(AbstractOperationServicePlugIn plugin, BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Object> inputs = new ArrayList<Object>(1);
        
        for(DynamicObject dataEntity: dataEntities) {
        	// One input is added per selected bill. The flow receives all keys in a single call.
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
            		"iscb", "IscFlowService", "execute", new Object[] {"KD_SRM_SRC_CONTRACT_TO_SUPPRICE(XK)", inputs});
            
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
                		// Rows are looked up by their id as a string. Rows with no entry in the
                		// result map are skipped with no message.
                		LinkedHashMap<String,String> infos = (LinkedHashMap<String, String>) resResultMap.get(entry.getString("id"));
                		if(infos == null) {
                			continue;
                		}
                		
                		String status = infos.get("status");
                		// Only the status "200" counts as success. Any other value, including a
                		// missing status, produces a row message.
                		if("200".equals(status)) {
                			entry.set("pricelistno", infos.get("number"));
                			entry.set("pricelistid", infos.get("prEntryId"));
                			
                			//只要有一行成功了，便为成功
                			flag = true;
                		}else {
                			// The message joins the row's seq and the flow's error text, for
                			// example seq 3 with error text E gives "第3行E".
                			String msg = MessageFormat.format(ResManager.loadKDString("第{0}行{1}",
                					"SrcContractPriceListBeforeExecuteWraper_0", "scm-src-opplugin"), entry.getInt("seq"), infos.get("error"));
                			this.addErrorInfo(e, msg, allErrorInfo);
                		}
                		
                		// The source-list part is judged on its own, so a row can get a price list
                		// and still report a source-list error.
                		String statusCatalog = infos.get("status_Catalog");
                		if("200".equals(statusCatalog)) {
                			entry.set("sourcelistno", infos.get("number_Catalog"));
                			entry.set("sourcelistid", infos.get("entryId_Catalog"));
                			
                			//只要有一行成功了，便为成功
                			flag = true;
                		}else {
                			String msg = MessageFormat.format(ResManager.loadKDString("第{0}行{1}",
                					"SrcContractPriceListBeforeExecuteWraper_0", "scm-src-opplugin"), entry.getInt("seq"), infos.get("error_Catalog"));
                			this.addErrorInfo(e, msg, allErrorInfo);
                		}
                	}
            	}
            }       	
        }catch(Exception e1) {
        	// Messages already collected are kept. If a row succeeded before the exception, the
        	// flag stays true and the operation is not cancelled.
        	this.addErrorInfo(e, e1.getMessage(), allErrorInfo);
        }
        
        if(!flag) {
        	e.setCancel(true);
        }
        
        // Reversing puts the last message added first in the operation result.
        Collections.reverse(allErrorInfo);
        operationResult.getAllErrorInfo().addAll(allErrorInfo);
        
    }

	/**
	 * Wraps a message as an Info-level error entry and adds it to the caller's list. The arguments
	 * e and plugin do not affect it.
	 */
	protected void addErrorInfo(BeforeOperationArgs e, String message, List<OperateErrorInfo> allErrorInfo) {
        // 增加错误信息
        OperateErrorInfo error = new OperateErrorInfo();
        error.setLevel(ErrorLevel.Info);
        error.setMessage(message);
        allErrorInfo.add(error);
    }

	
}
