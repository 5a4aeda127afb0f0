/*
 * Audit operation for bid change bills, run before the operation transaction for each bill that
 * passed validation. It reloads the full src_bidchange record and builds one parameter map of
 * template component data plus the operation key. Both the validation factory and the data
 * handling factory get that map, and then SrcDataChangeBuilder runs. On success the extension
 * handlers keyed by the bill's template number process the handle event, and then the change log
 * entries are rebuilt and the bill is saved. On failure the operation is cancelled with the
 * result's message.
 */
package kd.scm.src.opplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.change.DataChangeResult;
import kd.scm.pds.common.change.DataHandleFactory;
import kd.scm.pds.common.change.DataValidateFactory;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.change.SrcDataChangeBuilder;
import kd.scm.src.common.change.SrcDataHandleFactory;
import kd.scm.src.common.change.SrcDataValidateFactory;

/**
 * 寻源变更单(src_bidchange)审核操作：校验并执行变更，成功后调用扩展处理器并记录变更日志，失败则取消操作。
 */
public class SrcBidChangeAuditOp extends AbstractOperationServicePlugIn {

	/**
	 * 需要加载的属性列表 。
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// 单据ID。
		e.getFieldKeys().add("id");

	}

	/**
	 * Only the valid extended entities are processed, so bills rejected by validators never reach
	 * doAudit.
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs evt) {

		super.beforeExecuteOperationTransaction(evt);

		List<ExtendedDataEntity> dataEntity = evt.getValidExtDataEntities();
		for (ExtendedDataEntity extDataEntity : dataEntity) {
			DynamicObject billObj = extDataEntity.getDataEntity();
			this.doAudit(billObj, evt);
		}

	}

	/**
	 * 方法内执行业务逻辑。 包括初始化，操作前验证，业务处理，操作后业务处理（扩展点）。
	 * 
	 * @param billObj
	 * @param evt
	 */
	protected void doAudit(DynamicObject billObj, BeforeOperationArgs evt) {
		// 业务类实例
		long bidChangeId = SrmCommonUtil.getPkValue(billObj);
		// Only id is prepared on the operation entity, so the full record is loaded here by its
		// key.
		DynamicObject bidChangeObj = BusinessDataServiceHelper.loadSingle(bidChangeId,
				"src_bidchange");

		// 构造校验类实例，执行校验逻辑。
		DataValidateFactory validateFactory = new SrcDataValidateFactory(bidChangeObj);
		Map<String, Object> compKeyDataMap = this.getCompKeyDataMap(bidChangeObj);
		// The same map instance is then given to the handle event, so both factories see opkey.
		compKeyDataMap.put("opkey", evt.getOperationKey());
		validateFactory.getValidateEvent().setParams(compKeyDataMap);

		// 构造源数据处理实例，执行源数据修改逻辑。
		DataHandleFactory handleFactory = new SrcDataHandleFactory(bidChangeObj);
		handleFactory.getHandleEvent().setParams(compKeyDataMap);

		// 执行变更：构造变更服务实例，执行变更处理逻辑。
		SrcDataChangeBuilder dataBuilder = new SrcDataChangeBuilder(validateFactory, handleFactory);
		DataChangeResult result = dataBuilder.execute();

		// 如果成功了，则执行后续处理并记录日志，否则取消操作。
		if (result.isSuccess()) {

			// 执行操作后业务逻辑。
			this.afterHandle(handleFactory.getHandleEvent());

			// 生成变更日志并保存变更单。
			this.handLog(result.getHandleResult(), bidChangeObj);

		} else {
			evt.setCancelMessage(result.getMessage());
			// Cancelling sets the builder's message on the operation; later bills in the loop are
			// still passed to doAudit.
			evt.setCancel(true);
		}
	}

	/**
	 * 获取模板组件与数据键值关系。
	 * 
	 * @param bidChangeObj
	 * @return
	 */
	protected Map<String, Object> getCompKeyDataMap(DynamicObject bidChangeObj) {
		/* 组件数据实例 */
		Map<String, Object> compKey_objMap = new HashMap<String, Object>(8);

		/* 获取组件key列表 */
		List<String> compKeyList = TemplateUtil.getCompKeyList(bidChangeObj);

		/* 根据id与组键值获取组件数据实例 */
		for (String compKey : compKeyList) {
			// Component data is fetched using the bill id as a string plus each compKey, and
			// whatever is returned is stored under that key.
			DynamicObject compObj = TemplateUtil.getComponentData(bidChangeObj.getString("id"), compKey);
			compKey_objMap.put(compKey, compObj);
		}

		return compKey_objMap;
	}

	/**
	 * 生成变更日志分录（超过500字符截断）并保存变更单。
	 * 
	 * @param result
	 * @param bidChangeObj
	 */
	protected void handLog(HandleResult result, DynamicObject bidChangeObj) {

		// 处理变更日志
		/* 根据处理结果生成修改结果日志 */
		List<String> handLogList = result.getHandLogList();
		DynamicObjectCollection logEntry = bidChangeObj.getDynamicObjectCollection("logentry");
		// Existing log rows are cleared first, so the log holds only this run's messages.
		logEntry.clear();
		for (String handLog : handLogList) {
			// Blank or null messages are skipped; a 620-character message keeps only its first 500
			// characters.
			if (!StringUtils.isBlank(handLog) && !StringUtils.isNull(handLog)) {
				if (handLog.length() > 500) {
					handLog = handLog.substring(0, 500);
				}
				DynamicObject newEntry = logEntry.addNew();
				newEntry.set("chgcontent", handLog);
			}

		}
		// Entry sequence numbers are reset after the rebuild, and then the whole bill is saved.
		DynamicObjectUtil.setBillEntrySeq(bidChangeObj, "logentry");

		SaveServiceHelper.save(new DynamicObject[] { bidChangeObj });

	}

	/**
	 * 从扩展中获取处理器进行业务处理操作。
	 * 
	 * @param handleEvent
	 */
	protected void afterHandle(HandleEvent handleEvent) {
		DynamicObject bidChangeObj = handleEvent.getObj();
		// The extension key is IDataHandleService_ plus the template number; for example, template
		// T01 gives IDataHandleService_T01.
		StringBuilder number = new StringBuilder(IDataHandleService.class.getSimpleName()).append('_');
		number.append(bidChangeObj.getString("template.number"));
		List<IDataHandleService> handlers = ExtPluginFactory.getInstance()
				.getExtPluginInstancesSingle(number.toString(), null);
		// A null or empty handler list means no extra processing takes place.
		if (null != handlers && 0 != handlers.size()) {
			for (IDataHandleService handler : handlers) {
				handler.handle(handleEvent);
			}
		}
	}
}
