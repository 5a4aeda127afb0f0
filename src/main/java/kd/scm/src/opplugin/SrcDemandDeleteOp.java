/*
 * Runs before a source demand bill is deleted. It records, per bill, the source entry ids and the
 * organisation id as JSON operation variables. When EAS is configured, it also tells EAS which
 * source bills and entries are going away. Only entries whose reqsource11 is "2" are reported, and
 * the call is made only when at least one such entry exists.
 */
package kd.scm.src.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.ApiUtil;

public class SrcDemandDeleteOp extends AbstractOperationServicePlugIn {

	/**
	 * All three entry fields feed the variable building and the EAS notification below.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// 添加删除前所需要的字段
		List<String> fields = e.getFieldKeys();
		fields.add("entryentity.srcbillid");
		fields.add("entryentity.srcentryid");
		fields.add("entryentity.reqsource11");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

		// Runs before the EAS check, so the variables are set whether or not EAS is configured.
		this.setOperateVariables(e);

		// EAS配置项已启用 且 招采询价单被删除 则要通知EAS
		if (ApiConfigUtil.hasEASConfig()) {

			// 提取选中行明细
			DynamicObject[] dataEntities = e.getDataEntities();
			DynamicObject inquiry = null;
			DynamicObject inquiryEntry = null;
			// Sets merge ids across all selected bills, so an id shared by several entries is sent
			// once.
			Set<String> srcBillidSet = new HashSet<>(1024);
			Set<String> srcBillEntryidSet = new HashSet<>(1024);

			// 遍历单据
			for (int i = 0; i < dataEntities.length; i++) {

				// 主单
				inquiry = dataEntities[i];

				DynamicObjectCollection inquiryCol = inquiry.getDynamicObjectCollection("entryentity");
				for (int j = 0; j < inquiryCol.size(); j++) {
					inquiryEntry = inquiryCol.get(j);
					String reqsource11 = inquiryEntry.getString("reqsource11");
					// Entries from any other source are left out of the EAS notification.
					if ("2".equals(reqsource11)) {
						srcBillidSet.add(inquiryEntry.getString("srcbillid"));
						srcBillEntryidSet.add(inquiryEntry.getString("srcentryid"));
					}
				}
			}
			// With no qualifying entries, EAS is not called.
			if (srcBillidSet.size() != 0) {
				// 调用EAS接口
				Map<String, Object> param = new HashMap<>();
				Map<String, Object> dataMap = new HashMap<>();
				dataMap.put("inquiry", srcBillidSet);
				dataMap.put("inquirysrcentry", srcBillEntryidSet);
				param.put("data", dataMap);
				// The payload holds "data", with the two id sets, and "code" with the value 200.
				param.put("code", 200);
				ApiUtil.souBillDeleteEAS(param);
			}

		}

	}

	/**
	 * Builds two maps keyed by bill id and serialises them to JSON in the operation option.
	 */
	private void setOperateVariables(BeforeOperationArgs e) {
		DynamicObject[] dataEntity = e.getDataEntities();
		HashMap<Long, List<String>> reqidmap = new HashMap<>();
		HashMap<Long, String> orgmap = new HashMap<>();
		for (DynamicObject dynamicObject : dataEntity) {
			DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
			ArrayList<String> list = new ArrayList<String>();
			// 取来源分录id集合
			for (DynamicObject entry : entryentity) {
				// Every entry is included here, whatever its source, unlike the EAS notification.
				list.add(entry.getString("srcentryid"));
			}
			// A bill with three entries maps to a list of three source entry ids, for example 101
			// to ["5","6","7"].
			reqidmap.put(dynamicObject.getLong("id"), list);
			orgmap.put(dynamicObject.getLong("id"), dynamicObject.getString("org.id"));

		}
		// The maps are stored in the operation option under the keys "reqids" and "reqorgs".
		this.operateOption.setVariableValue("reqids", SerializationUtils.toJsonString(reqidmap));
		this.operateOption.setVariableValue("reqorgs", SerializationUtils.toJsonString(orgmap));
	}

}
