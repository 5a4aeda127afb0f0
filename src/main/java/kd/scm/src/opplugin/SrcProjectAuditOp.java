/*
 * After a project audit, initializes the flow of each audited project. Projects that are not
 * src_project, or that lack the pre-project node, are marked handled and get creator and create
 * time copied into the project-creator fields. createOrUpdateExtObjEntry then creates or updates
 * the extension bill of every sub-flow and of every main node except the first. Next,
 * updateBizEntryStatus sets statuses on the first two main nodes and their sub-flows of every
 * project, refreshes the current node and saves all projects together. haveCreatedMap and
 * parentHasChildren carry state between these calls, and setNodeStatus reads parentHasChildren to
 * pick the second node's status.
 */
package kd.scm.src.opplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.enums.PdsBizNodeEnums;
import kd.scm.pds.common.util.PdsFlowConfigUtils;
import kd.scm.src.common.enums.SrcBizStatusEnum;
import kd.scm.src.common.util.SrcBidCompTplUtil;

public class SrcProjectAuditOp extends AbstractOperationServicePlugIn {
	
	/**
	 * Extension form names already saved for the current project, so a form shared by several
	 * nodes is written once. It is cleared per project, and special forms are never recorded in
	 * it.
	 */
	private Map<String, String> haveCreatedMap = new HashMap<String, String>(8);
	// 父节点是否有需要审批的子流程
	private boolean parentHasChildren = false;

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fields = e.getFieldKeys();
		// 项目类
		fields.add("bizstatus");
		fields.add("source");
		fields.add("srctype");
		fields.add("ispackage");
		fields.add("creator");
		fields.add("createtime");
		fields.add("projectcreator");
		fields.add("projectcreatetime");
		fields.add("currentnode");
		// 主流程类
		fields.add("entrymainflow.biznode");
		fields.add("entrymainflow.bizobject");
		fields.add("entrymainflow.comptemplate");
		fields.add("entrymainflow.extobject");
		fields.add("entrymainflow.isflowchart");
		fields.add("entrymainflow.flowbillstatus");
		fields.add("entrymainflow.flowbizstatus");
		// 子流程类
		fields.add("entrysubflow.subbiznode");
		fields.add("entrysubflow.subextobject");
		fields.add("entrysubflow.subcomptemplate");
		fields.add("entrysubflow.subisflowchart");
		fields.add("entrysubflow.subisaudit");
		fields.add("entrysubflow.subflowbillstatus");
		fields.add("entrysubflow.subflowbizstatus");
	}
	
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		DynamicObject[] objs = e.getDataEntities();
		for(DynamicObject obj : objs) {
			// 1.如果不是寻源项目，或项目中不存在预立项节点，则项目处理成功
			if(!"src_project".equals(obj.getDataEntityType().getName())
					|| !PdsFlowConfigUtils.existsSpecificNode(obj, PdsBizNodeEnums.PREPROJECT.getValue())){
				obj.set("bizstatus", SrcBizStatusEnum.HANDLED.getVal());
				// Reset per project. During this loop it only becomes true after node 0, so node
				// 0's sub-flow extension entries are set while it is still false.
				parentHasChildren = false;
			   	// 预立项人、预立项时间 = 创建人、创建时间
				obj.set("projectcreator", obj.get("creator"));
				obj.set("projectcreatetime", obj.get("createtime"));
				// 2.业务节点
				DynamicObjectCollection entryNodeCols = obj.getDynamicObjectCollection("entrymainflow");
				// 每次都要清空已经创建扩展单据的map
				haveCreatedMap.clear();
				int isNeedAuditSize = 0;
				int entryNodeSize = entryNodeCols.size();
				for(int i = 0; i < entryNodeSize; i++) {
					DynamicObject entryNodeCol = entryNodeCols.get(i);
					// 获得子流程集合
				 	DynamicObjectCollection subEntryCols = entryNodeCol.getDynamicObjectCollection("entrysubflow");	
				 	int subEntrySize = subEntryCols.size();
				 	// Starts at the sub-flow count and drops each sub-flow that needs no audit or
				 	// is already handled. For example, three sub-flows, one unaudited and one
				 	// handled, leave 1, which marks the parent.
				 	isNeedAuditSize = subEntrySize;
					for(int j = 0; j < subEntrySize; j++) {
						DynamicObject subEntryCol = subEntryCols.get(j);
						boolean isAudit = subEntryCol.getBoolean("subisaudit");
						String bizStatus = subEntryCol.getString("subflowbizstatus");
						if(!isAudit || SrcBizStatusEnum.HANDLED.getVal().equals(bizStatus)) {
							isNeedAuditSize--;
						}
						// 创建或更新子流程扩展表单
						createOrUpdateExtObjEntry(obj, subEntryCol, i);
					}
					// 单据创建时的处理，只处理下述节点
					if(i != 0) {
						// 创建或更新主流程扩展表单
					 	createOrUpdateExtObjEntry(obj, entryNodeCol, i);
					} else {
						// Node 0 gets no extension bill of its own, only its sub-flows do; instead
						// it decides parentHasChildren when any of its sub-flows still needs
						// audit.
						if(isNeedAuditSize > 0) {
							// 父节点有子节点需要审批
							parentHasChildren = true;
						}
					}
				}
			}
		}		
		// 更新数据
		updateBizEntryStatus(objs);
	}
	
	/**
	 * 创建或修改流程扩展表单
	 * @param obj 项目数据
	 * @param node 节点
	 * @param rowIndex 节点所在行号
	 */
	private DynamicObject createOrUpdateExtObjEntry(DynamicObject obj, DynamicObject node, int rowIndex) {
	 	String prefix = "";
	 	boolean isSubEntry = false;
	 	if( node.getDataEntityType() instanceof SubEntryType ){
	 		isSubEntry = true;
	 		prefix = "sub";
	 	}
	 	// 编码：节点的扩展表单
		String extObj = node.getString(prefix + "extobject");
		if(null == extObj || extObj.trim().length() == 0) {
			// 不需要扩展的直接跳过
			return null;
		}
		
		// Skips forms already written for this project, whichever node referenced them.
		if(null != haveCreatedMap.get(extObj)) {
			// 一个扩展表单只处理一次
			return null;
		}
		Map<String, String> scpecialHandleExtObjMap = getSpecialHandleExtObjs();
	 	// 特殊扩展表单的处理
		if(null != scpecialHandleExtObjMap.get(extObj)){
			// Special forms go to SrcBidCompTplUtil and are not put in haveCreatedMap, so they are
			// handled again for every node that names them.
			SrcBidCompTplUtil.handleSpecialExtObjs(obj, node);
		} else {
			haveCreatedMap.putIfAbsent(extObj, extObj);
			// The extension bill is loaded by the project's primary key.
			DynamicObject extObjDy = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), extObj);
		 	DynamicObjectCollection entryCols = extObjDy.getDynamicObjectCollection("entryentity");
		 	DynamicObject entry = null;
		 	// 表头与表体主ID合一
		 	if(entryCols.size() == 0) {
		 		// addNew on an empty collection makes the new row index 0, so the get below always
		 		// finds a row.
		 		entry = entryCols.addNew();
		 	}
		 	entry = entryCols.get(0);
		 	// A new row has key 0 and is given the project's key, keeping header and entry ids
		 	// equal.
		 	if( (long) entry.getPkValue() == 0) {
		 		entry.set("id", obj.getPkValue());	 		
		 	}
			// 设置业务状态、节点
		 	if(isSubEntry) {
		 		// Unless already handled or audited, sub-flow extension entries are treated as the
		 		// second node: processing while parentHasChildren is false, otherwise not started.
		 		setNodeStatus(entry, false, 1);
		 	} else {
		 		setNodeStatus(entry, false, rowIndex);
		 	}
		 	
		 	// 更新扩展单据的流程模板
		 	DynamicObject template = node.getDynamicObject(prefix + "comptemplate");
		 	if(null != template) {
		 		entry.set("template", template.getPkValue());
		 		entry.set("creator", RequestContext.get().getCurrUserId());
		 		entry.set("createtime", TimeServiceHelper.now());
		 	}
		 	// Each extension bill is saved on its own, immediately.
		 	SaveServiceHelper.save(new DynamicObject[] { extObjDy });
			return extObjDy;
		}
		return null;
	}

	/**
	 * 获取需要特殊处理的扩展表单
	 */
	protected Map<String, String> getSpecialHandleExtObjs() {
		return SrcBidCompTplUtil.getSpecialHandleExtObjs();
	}
	
	/**
	 *  1.单据创建时，更新整个项目流程中所有主节点、子流程状态（主流程类：业务状态、单据状态、当前节点）
	 *  2. 根据流程中的业务状态和单据状态修改currentnode的值
	 *  3.保存单据
	 */
	private void updateBizEntryStatus(DynamicObject[] objs) {
		// parentHasChildren is recomputed here per project, so the value left by the first loop
		// does not carry over.
		for(DynamicObject obj : objs) {
			// 每个项目重置父节点标记
			parentHasChildren = false;
			DynamicObjectCollection entryNodeCols = obj.getDynamicObjectCollection("entrymainflow");
			int entryNodeSize = entryNodeCols.size();	
			// 需要审批且未处理完的子流程数
			int isNeedAuditSize = 0;
			for(int i = 0; i < entryNodeSize; i++) {
				DynamicObject entryNodeCol = entryNodeCols.get(i);
				// 获得子流程集合
				DynamicObjectCollection subEntryCols = entryNodeCol.getDynamicObjectCollection("entrysubflow");
				int subEntrySize = subEntryCols.size();	
				for(int j = 0; j < subEntrySize; j++) {
					// 判断当前子流程是否需要审批？
					DynamicObject subEntryCol = subEntryCols.get(j);
					boolean isAudit = subEntryCol.getBoolean("subisaudit");
					String bizStatus = subEntryCol.getString("subflowbizstatus");
					// The count is never reset between nodes but is only checked at i == 0, so in
					// effect only node 0's sub-flows decide parentHasChildren.
					if(isAudit && !SrcBizStatusEnum.HANDLED.getVal().equals(bizStatus)) {
						isNeedAuditSize++;
					}
				}
				// 父节点有子节点需要审批,记录该信息
				if(isNeedAuditSize > 0 && i == 0) {
					parentHasChildren = true;
				}
				// Sub-flows use their parent's row index, so those under node 0 start as
				// processing and those under node 1 follow the second-node rule.
				for(int j = 0; j < subEntrySize; j++) {
					DynamicObject subEntryCol = subEntryCols.get(j);
					// 设置业务状态、节点
					setNodeStatus(subEntryCol, true, i);
				}
				setNodeStatus(entryNodeCol, true, i);
				// Nodes after the second keep their stored statuses.
				if(i == 1) {
					// 只处理前两个节点
					break;
				}
			}
			SrcBidCompTplUtil.updateCurrentNode(obj);
		}
		// Every project is updated and saved here, including src_project ones with a pre-project
		// node that the first loop skipped.
		SaveServiceHelper.save(objs);
	}
	
	/**
	 * 设置父子节点的业务状态、节点、单据状态
	 * @param entryNodeCol 节点（主子流程节点是同一个类型）
	 * @param isFlowEntry 是否是流程节点
	 * @param rowIndex 当前节点是第几个
	 */
	private void setNodeStatus(DynamicObject entryNodeCol, boolean isFlowEntry, int rowIndex) {
		// 1.统一获取字段名对应的值
		String prefix = "";
		boolean isSubEntry = false;
	 	if( entryNodeCol.getDataEntityType() instanceof SubEntryType ){
	 		isSubEntry = true;
	 		prefix = "sub";
	 	}
	 	String bizStatusKey = null;
	 	String billStatusKey = null;
	 	// Flow rows use the prefixed flow status fields; extension entries (isFlowEntry false) use
	 	// plain bizstatus and billstatus.
	 	if(isFlowEntry) {
	 		// 流程节点
	 		bizStatusKey = prefix + "flowbizstatus";
	 		billStatusKey = prefix + "flowbillstatus";
	 	} else {
	 		bizStatusKey = "bizstatus";
	 		billStatusKey = "billstatus";
	 	}
	 	// 2.获取业务状态和单据状态
	 	String bizStatusVal = entryNodeCol.getString(bizStatusKey);
	 	String billStatusVal = entryNodeCol.getString(billStatusKey);
		// 3.根据业务状态与单据状态来设置
		// 3.1如果当前是已处理、或单据已审核，则跳过，不重置
		if(!SrcBizStatusEnum.HANDLED.getVal().equals(bizStatusVal) && 
				!BillStatusEnum.AUDIT.getVal().equals(billStatusVal)) {
			// Worked case: a first main node with one unhandled sub-flow that needs audit gives
			// node 0 handled and audited, its sub-flow processing and saved, and node 1 not
			// started. With no such sub-flow, node 1 becomes processing.
			if(rowIndex == 0) {
				// 第一个节点：不需要正常审批，设置为已处理，已审核
				if(isSubEntry) {
					// 子流程初始为进行中
					entryNodeCol.set(bizStatusKey, SrcBizStatusEnum.PROCESSING.getVal());
					entryNodeCol.set(billStatusKey, BillStatusEnum.SAVE.getVal());
				} else {
					entryNodeCol.set(bizStatusKey, SrcBizStatusEnum.HANDLED.getVal());
					entryNodeCol.set(billStatusKey, BillStatusEnum.AUDIT.getVal());
				}
			} else if(rowIndex == 1 && !parentHasChildren) {
				// 第二个节点：进行中
				entryNodeCol.set(bizStatusKey, SrcBizStatusEnum.PROCESSING.getVal());
				entryNodeCol.set(billStatusKey, BillStatusEnum.SAVE.getVal());
			} else {
				// 其他：当节点是第二个但是第一个节点需要审批时，将第二个节点的状态设为未开始；其他：未开始
				entryNodeCol.set(bizStatusKey, SrcBizStatusEnum.NOTSTART.getVal());
				entryNodeCol.set(billStatusKey, BillStatusEnum.SAVE.getVal());
			}
		}
	}
}
