/*
 * Validates how a sourcing bill's items and scenes are linked. A bill not split into multiple
 * scenes must have srctype2 set. The remaining checks run only when sceneitem is on and the
 * operation option carries srcdemand_hassetdefaultval. In that case the bill's items in
 * src_demandf7two must exist, each item must be referenced from src_decisionitem by fbasedataid,
 * and each named scene in src_demandscene must be referenced there by entryid. All unlinked items
 * and scenes go into one failure message.
 */
package kd.scm.src.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * @menu 1:未拆分多个寻源场景时，寻源流程 不能为空。
 *       2:选择单场景附加项时，标的信息 不能为空。
 *       3:选择单场景附加项时，每个标的都须关联寻源场景，每个寻源场景都须关联标的。
 */
public class SrcDecisionItemValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	public Set<String> getOnPreparePropertys() {
		Set<String> propertys = new HashSet<>(8);
		propertys.add("ismultiscene");
		propertys.add("srctype2");
		propertys.add("sceneitem");
		return propertys;
	}

	@Override
	public void validate(SrcValidatorData validatorData) {

		DynamicObject billObj = validatorData.getBillObj();
		if(!billObj.getBoolean("ismultiscene") && null== billObj.get("srctype2")) {
			getUnSuccedResult(validatorData,
				ResManager.loadKDString("本项目未拆分多个寻源场景，寻源流程 不允许为空。", "SrcDecisionItemValidator_3", "scm-src-opplugin"));
			return;
		}
		if(!billObj.getBoolean("sceneitem")) { //不是单场景附加项时 就不校验
			validatorData.setSucced(true);
			return;
		}

		boolean hasSetDefault = validatorData.getOption().containsVariable("srcdemand_hassetdefaultval");
		if(!hasSetDefault){// 没有走赋默认值就不校验
			return;
		}

		// Each link test is a separate exists query, one per item and one per scene, so the cost
		// grows with their count.
		long sourceId = SrmCommonUtil.getPkValue(billObj);
		DynamicObjectCollection itemObjs = QueryServiceHelper.query("src_demandf7two", "id,materialname",
				new QFilter[] { new QFilter("source", "=", sourceId) });
		if (itemObjs == null || itemObjs.size() == 0) {
			getUnSuccedResult(validatorData,
					ResManager.loadKDString("标的信息 不能为空。", "SrcDecisionItemValidator_0", "scm-src-opplugin"));
			return;
		}
		// Names are appended after the header text, so unlinked items M1 and M2 give the header
		// followed by "M1;M2;".
		StringBuilder itemMsg = new StringBuilder(
				ResManager.loadKDString("这些标的未关联到寻源场景，请处理。", "SrcDecisionItemValidator_1", "scm-src-opplugin"));
		boolean itemSucced = true;
		for (DynamicObject itemObj : itemObjs) {
			if (!QueryServiceHelper.exists("src_decisionitem",
					new QFilter[] { new QFilter("fbasedataid", "=", itemObj.getLong("id")) })) {
				itemMsg = itemMsg.append(itemObj.getString("materialname")).append(';');
				itemSucced = false;
			}
		}
		
		StringBuilder sceneMsg = new StringBuilder(
				ResManager.loadKDString("这些寻源场景未关联标的，请处理。", "SrcDecisionItemValidator_2", "scm-src-opplugin"));
		boolean sceneSucced = true;
		DynamicObjectCollection sceneObjs = QueryServiceHelper.query("src_demandscene", "id,name",
				new QFilter[] { new QFilter("fid", "=", sourceId) });
		for(DynamicObject sceneObj : sceneObjs) {
			// Scenes with a blank name are not required to have items.
			if(StringUtils.isBlank(sceneObj.getString("name"))) {
				continue;
			}
			if(!QueryServiceHelper.exists("src_decisionitem",
					new QFilter[] { new QFilter("entryid", "=", sceneObj.getLong("id")) })) {
				sceneMsg = sceneMsg.append(sceneObj.getString("name")).append(';');
				sceneSucced = false;
			}
		}
				
		// Item failures come first; when both checks fail, the two headed lists are joined into
		// one message.
		StringBuilder sb = new StringBuilder();
		if (!itemSucced) {
			sb = sb.append(itemMsg);
		}
		if (!sceneSucced) {
			sb = sb.append(sceneMsg);
		}
		
		if (itemSucced && sceneSucced) {
			validatorData.setSucced(true);
		} else {
			getUnSuccedResult(validatorData, sb.toString());
		}

	}

}
