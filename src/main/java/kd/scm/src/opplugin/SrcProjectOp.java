/*
 * On a successful submit of sourcing projects, refreshes the extension entries of each project's
 * entry node and rebuilds the printable text of its source bill states. For each project the first
 * main-flow row is taken as the entry node, and createOrUpdateExtObjEntry is called for each of
 * its sub-flow rows. When a source bill is present, the comma-separated state codes are turned
 * into their display contents and stored in sourcestateprint. All entities are saved once after
 * the loop, and other operation keys do nothing.
 */
package kd.scm.src.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.src.common.enums.SrcSourceStateEnum;
import kd.scm.src.common.util.SrcBidCompTplUtil;

/**
 * 寻源项目提交后，处理入口节点扩展对象分录并生成来源单据状态打印值
 */
public class SrcProjectOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// These four fields must be loaded because the submit branch reads source and sourcestate
		// and writes sourcestateprint.
		List<String> fields = e.getFieldKeys();
		fields.add("source");
		fields.add("amount");
		fields.add("sourcestate");
		fields.add("sourcestateprint");
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		String operationKey = e.getOperationKey();
		OperationResult operationResult=this.getOperationResult();
		switch (operationKey) {
		//提交
		case "submit":
			// A failed submit leaves the entities untouched and saves nothing.
			if(!operationResult.isSuccess()){
				return;
			}
			DynamicObject[] dataEntities = e.getDataEntities();
			for (DynamicObject dynamicObject : dataEntities) {
				//获取单据入口节点
				DynamicObjectCollection entryNodeCols = dynamicObject.getDynamicObjectCollection("entrymainflow");
				int entryNodeSize = entryNodeCols.size();
				// A project without main-flow rows also skips the source state text below, but is
				// still included in the final save.
				if(entryNodeSize == 0){
					continue;
				}
				//默认第一个分录为入口节点
				DynamicObject entryNodeCol = entryNodeCols.get(0);
				//获取入口节点子分录
				DynamicObjectCollection subEntryCols = entryNodeCol.getDynamicObjectCollection("entrysubflow");
				int subEntrySize = subEntryCols.size();
				// Each sub-flow row of the entry node is handled in its stored order, with the
				// project and the row passed together.
				for (int j = 0; j < subEntrySize; j++) {
					DynamicObject subEntryCol = subEntryCols.get(j);
					SrcBidCompTplUtil.createOrUpdateExtObjEntry(dynamicObject, subEntryCol, 0);
				}
				
				//来源单据
				DynamicObject sourceBill = dynamicObject.getDynamicObject("source");
				// Without a source bill the printable state is left as it was.
				if(null == sourceBill) {
					continue;
				}
				//来源单据状态
				String sourceState = dynamicObject.getString("sourcestate");
				if(StringUtils.isNotEmpty(sourceState)) {
					String[] arr = sourceState.split(",");
					// Blank pieces are dropped before mapping, so a value like "c1,,c2" gives the
					// content of c1 and of c2 joined by one comma.
					String sourceStatePrint = Arrays.stream(arr).filter(str -> StringUtils.isNotEmpty(str)).map(code -> SrcSourceStateEnum.fromCode(code).getContent())
							.collect(Collectors.joining(","));
					dynamicObject.set("sourcestateprint", sourceStatePrint);
				}
			}
			// Saves every submitted entity, including those skipped by the continue statements.
			SaveServiceHelper.save(dataEntities);
		break;

		default:
			break;
		}
	}
	

}
