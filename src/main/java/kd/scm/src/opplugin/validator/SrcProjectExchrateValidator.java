/*
 * Checks that an exchange rate can be found for every entryentity row of a src_project bill. The
 * result is first reset to success, so a bill whose pentitykey is not src_project leaves with that
 * success. Each row goes to SrcExchangeRateUtils with one shared message builder. Any text the
 * utility appends is wrapped into a single localized failure message.
 */
package kd.scm.src.opplugin.validator;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.util.SrcExchangeRateUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

public class SrcProjectExchrateValidator implements ISrcValidator {
	@Override
	public void validate(SrcValidatorData validatorData) {
		validatorData.setSucced(true);
		// 获取当前操作事务单据
		DynamicObject billObj = validatorData.getBillObj();
		// 当前执行的实体key
		String pentityKey = billObj.getString("pentitykey");
		if (!Objects.equals(pentityKey, "src_project")) {
			return;
		}
		DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
		// 初始化错误消息
		StringBuilder currMsgSb = new StringBuilder();
		// One map is passed for every row, so whatever the utility keeps in it carries from row to
		// row of this bill.
		Map<String, Object> cacheMap = new HashMap<>(8);
		for (DynamicObject row : rows) {
			// 查询并校验汇率表
			SrcExchangeRateUtils.getExchangeRate(row, currMsgSb, cacheMap);
		}
		if (currMsgSb.length() > 0) {
			validatorData.setSucced(false);
			validatorData.setMessage(String
					.format(ResManager.loadKDString("请维护汇率: %1$s。", "SrcProjectExchrateValidator_0", "scm-src-opplugin", new Object[0]), currMsgSb.toString()));
			return;
		}
	}

}
