/*
 * Runs after a source contract is saved through collaboration and pushes each contract with
 * systype "3" on to submit and audit. afterExecuteOperationTransaction picks those bills. For each
 * one, beforeHandle runs the before-extension handlers and re-saves the bill, then submit and
 * audit run in turn, and afterHandle runs the after-extension handlers only when neither step
 * reported failure. Failures are gathered in a shared id set and message buffer. Once the loop
 * ends, the failed contracts are deleted and one exception carrying every message is thrown.
 */
package kd.scm.src.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 协同保存-创建src_contract服务端插件类
 */
public class SrcContractSaveByExosysOp extends AbstractOperationServicePlugIn {

	/**
	 * This class itself reads only billno and systype, but every listed field is loaded onto the
	 * same objects that beforeHandle hands to extension handlers and then saves.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("bizstatus");
		e.getFieldKeys().add("systype");

		e.getFieldKeys().add("creator");
		e.getFieldKeys().add("createtime");
		e.getFieldKeys().add("auditor");
		e.getFieldKeys().add("auditdate");
		e.getFieldKeys().add("lastupdateuser");
		e.getFieldKeys().add("lastupdatetime");

		e.getFieldKeys().add("template");
		// 获取特殊字段
		e.getFieldKeys().add("tmp_template.tmp_bizobject");
		e.getFieldKeys().add("tmp_template.tmp_component");
		e.getFieldKeys().add("tmp_template.tmp_template");

		// 模板明细
		e.getFieldKeys().add("tplentry.tmp_bizobject");
		e.getFieldKeys().add("tplentry.tmp_template");
		e.getFieldKeys().add("tplentry.srctplid");

		// 流程主表
		e.getFieldKeys().add("entrymainflow.biznode");
		e.getFieldKeys().add("entrymainflow.bizobject");
		e.getFieldKeys().add("entrymainflow.extobject");
		e.getFieldKeys().add("entrymainflow.isflowchart");
		e.getFieldKeys().add("entrymainflow.flowbillstatus");
		e.getFieldKeys().add("entrymainflow.flowbizstatus");

		// 流程子表
		e.getFieldKeys().add("entrysubflow.subbiznode");
		e.getFieldKeys().add("entrysubflow.subisaudit");
		e.getFieldKeys().add("entrysubflow.subbizobject");
		e.getFieldKeys().add("entrysubflow.subextobject");
		e.getFieldKeys().add("entrysubflow.subisflowchart");
		e.getFieldKeys().add("entrysubflow.subflowbillstatus");
		e.getFieldKeys().add("entrysubflow.subflowbizstatus");
	}

	/**
	 * Each bill is handled independently, so one failing bill does not stop the others from being
	 * submitted and audited.
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		// 新增之后，提交\审核
		Set<Long> unSuccessProjectId = new HashSet<Long>(8);
		StringBuilder message = new StringBuilder();
		DynamicObject[] billObjs = e.getDataEntities();
		List<DynamicObject> newBillObjs = new ArrayList<DynamicObject>();
		// Keeps only bills whose systype is "3", the collaboration-initiated creation case; any
		// other systype is left untouched.
		for (DynamicObject billObj : billObjs) {
			String systype = billObj.getString("systype");
			// 合同协同发起创建
			if ("3".equals(systype)) {
				newBillObjs.add(billObj);
			}
		}

		// With nothing to process the method exits before any helper is called.
		if (newBillObjs.size() == 0) {
			return;
		}
		for (DynamicObject billObj : newBillObjs) {
			long projectId = SrmCommonUtil.getPkValue(billObj);
			String billno = billObj.getString("billno");
			OperationResult result = null;
			try {
				// 提交前调用扩展插件处理并保存
				beforeHandle(billObj);
				// Audit is attempted only after a successful submit, so the result checked below
				// comes from whichever step ran last.
				result = PdsCommonUtils.doOperation(billObj, "submit");
				if (null != result && result.isSuccess()) {
					result = PdsCommonUtils.doOperation(billObj, "audit");
				}
				// A null result skips this branch and goes on to afterHandle. A failed result
				// gathers every error or validation message, each followed by a tab.
				if (null != result && !result.isSuccess()) {
					unSuccessProjectId.add(projectId);
					StringBuilder errMsg = new StringBuilder();
					for (int i = 0; i < result.getAllErrorOrValidateInfo().size(); i++) {
						errMsg.append(result.getAllErrorOrValidateInfo().get(i).getMessage()).append('\t');
					}
					message.append(billno);
					message.append(':');
					message.append(errMsg);
				} else {
					// 提交/审核后调用扩展插件处理
					afterHandle(billObj);
				}
			} catch (Exception exception) {

				// Any exception from the extension handlers, the save, submit, audit or
				// afterHandle marks the bill failed and appends "billno:" plus the exception
				// message.
				unSuccessProjectId.add(projectId);
				message.append(billno);
				message.append(':');
				message.append(exception.getMessage());
			}
 
		}

		if (unSuccessProjectId.size() > 0) {
			// Messages from different bills are joined with no separator between them. For
			// example, failures on bills A and B give "A:x\tB:y\t".
			QFilter filter = new QFilter("id", "in", unSuccessProjectId);
			// 提交/审核失败的释放合同
			DeleteServiceHelper.delete("src_contract", filter.toArray());
			// Thrown only after the delete, so the failed contracts are already removed when the
			// caller sees the error.
			throw new KDBizException(message.toString());
		}
		
	}

	/**
	 * 提交前调用扩展插件处理，并保存单据
	 */
	private void beforeHandle(DynamicObject billObj) {
		// 扩展点编码
		String extNumber = "ISrcContractSaveExoBeforeHandler";
		ExtPluginContext context = new ExtPluginContext();
		context.setBillObj(billObj);
		// Handlers run in the order the factory returns them and all share one context that holds
		// the bill.
		List<IExtPluginHandler> handleList = ExtPluginFactory.getInstance().getExtPluginInstances(extNumber);
		for (IExtPluginHandler handler : handleList) {
			handler.process(context);
		}
		// The bill is saved after the handlers run, so their changes are stored before submit
		// reads it.
		SaveServiceHelper.save(new DynamicObject[] { billObj });
	}

	/**
	 * 提交/审核成功后调用扩展插件处理
	 */
	private void afterHandle(DynamicObject billObj) {
		// 扩展点编码
		String extNumber = "ISrcContractSaveExoAfterHandler";
		ExtPluginContext context = new ExtPluginContext();
		context.setBillObj(billObj);
		// Handlers share one context holding the bill. Nothing is saved here, so any change a
		// handler makes to the bill is not persisted by this method.
		List<IExtPluginHandler> handleList = ExtPluginFactory.getInstance().getExtPluginInstances(extNumber);
		for (IExtPluginHandler handler : handleList) {
			handler.process(context);
		}
	}


}
