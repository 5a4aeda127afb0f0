/*
 * Cleans up around the deletion of sourcing projects. Before the transaction it reads the
 * purchase-list comparison templates whose parentid is a deleted bill. It stores each bill's
 * source entry ids and org id as JSON operate variables, then deletes those templates through the
 * delete operation. After the transaction it resets the status of each linked scene to A and
 * deletes src_supplierinvite rows whose billid matches a deleted bill. The scene field added in
 * onPreparePropertys is what the after-transaction step reads.
 */
package kd.scm.src.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.util.SrcDemandUtils;

public class SrcProjectDeleteOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fields = e.getFieldKeys();
		fields.add("scene");
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		DynamicObject[] billObjs = e.getDataEntities();
		// Bills without a scene map to null and are filtered out, so only linked scene ids reach
		// the status update.
		Object[] sceneIds = Arrays.stream(billObjs)
				.map(obj -> Optional.ofNullable(obj.getDynamicObject("scene"))
						.map(DataEntityBase::getPkValue).orElse(null))
				.filter(Objects::nonNull).toArray();
		if (sceneIds.length > 0) {
			// 更新来源单据状态
			SrcDemandUtils.updateSceneStatus(sceneIds, "A");
		}
		List<Long> parentIdList = new ArrayList<Long>(billObjs.length);
		for(DynamicObject data:billObjs ) {
			parentIdList.add(PdsCommonUtils.object2Long(data.getPkValue())) ;
		}
		if(parentIdList.size()==0) {
			return  ;
		}

		QFilter filter = new QFilter("billid","in",parentIdList);

		DeleteServiceHelper.delete("src_supplierinvite",new QFilter[] {filter});

	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		// 获取供应商竞标清单物料信息
		DynamicObject[] billObjs = e.getDataEntities();
		DynamicObjectCollection tpls = getPurlistData(billObjs);
		// 记录来源分录及组织到操作变量
		setOperateVariables(e, tpls);

		// The query returns one row per template entry, so the same template id can appear several
		// times; the set keeps each id once.
		HashSet<Object> tplIdSet = new HashSet<Object>();
		for (DynamicObject tpl : tpls) {
			tplIdSet.add(tpl.getLong("id"));
		}
		if (!tplIdSet.isEmpty()) {
			OperationServiceHelper.executeOperate("delete", "src_purlistcomptpl", tplIdSet.toArray(), null);
		}
	}

	private void setOperateVariables(BeforeOperationArgs e, DynamicObjectCollection tpls) {
		DynamicObject[] dataEntity = e.getDataEntities();
		HashMap<Long, List<String>> reqidmap = new HashMap<Long, List<String>>();
		HashMap<Long, String> orgmap = new HashMap<Long, String>();
		for(DynamicObject dynamicObject : dataEntity){
			orgmap.put(dynamicObject.getLong("id"),dynamicObject.getString("org.id"));
		}
		List<String> srcEntryIdlist = new ArrayList<>();
		for(DynamicObject entry : tpls){
			Long billId = Long.valueOf(entry.getString("parentid"));
			// Entries are grouped by bill: rows with parentid 10 and srcentryid a and b give {10:
			// [a, b]}.
			srcEntryIdlist = reqidmap.get(billId);
			if (null == srcEntryIdlist) {
				srcEntryIdlist = new ArrayList<String>(8);
			}
			srcEntryIdlist.add(entry.getString("srcentryid"));
			reqidmap.put(billId,srcEntryIdlist);
		}
		// Both maps are kept on the operation option so later stages of this operation can read
		// them back as JSON.
		operateOption.setVariableValue("reqids", SerializationUtils.toJsonString(reqidmap));
		operateOption.setVariableValue("reqorgs", SerializationUtils.toJsonString(orgmap));
	}

	private DynamicObjectCollection getPurlistData( DynamicObject[] billObjs) {

		Object[] ids = Arrays.stream(billObjs).map(obj -> obj.getString("id")).toArray();
		QFilter idfilter  = new QFilter("parentid","in",ids);
		return QueryServiceHelper
				.query("src_purlistcomptpl", "id,parentid,entryentity.id," + "entryentity.srcentryid srcentryid", idfilter.toArray());
	}

}
