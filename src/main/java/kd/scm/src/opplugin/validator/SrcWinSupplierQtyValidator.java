/*
 * Checks each package and item in the project's award decision against the winning-supplier count
 * set by the win rule. The comparison operator comes from an extension parameter, with "=" as its
 * fallback. The rule count is looked up by item first, then by package, then by project. Each
 * mismatch adds a line, and any mismatch fails the bill.
 */
package kd.scm.src.opplugin.validator;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.util.SrcWinruleUtils;

/**
 * <p>定标的供应商对应关系数量应符合定标规则计算出的中标供应商数量</p>
 *
 */
public class SrcWinSupplierQtyValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData context) {
		StringBuilder message = new StringBuilder();
		long projectId = SrmCommonUtil.getPkValue(context.getBillObj());
		
		// Rule counts are keyed by id, and getWinerQty looks up item, package and project ids in
		// this same map.
		Map<Long, Integer> winruleSupQtyMap =  SrcWinruleUtils.getWinruleWinerQtyMap(projectId);
		//[packageId|purlistId|packageName|materialName(title),winQty]
		Map<String, Integer> decisionSupQtyMap =  SrcWinruleUtils.getDecisionWinerQtyMap(projectId);
		
		String compareType = (String)ExtParameterUtils.getExtParameterValueByNumber("pds_validatorconfig", "SYS210", "winSupplierQty", "=");
		
		Set<Entry<String, Integer>> decisionSupQtys = decisionSupQtyMap.entrySet();
		for (Iterator<Entry<String, Integer>> iter = decisionSupQtys.iterator(); iter.hasNext();) {
			Entry<String, Integer> entry = iter.next();
			// The key is split on '|' into package id, item id, package name and title, in that
			// order.
			String[] keys = entry.getKey().split("\\|");
			long packageId = PdsCommonUtils.object2Long(keys[0]);
			long purlistId = PdsCommonUtils.object2Long(keys[1]);
			String packageName = keys[2];
			String materialName = keys[3];
			
			// 需要根据 项目id、标段id、 物品id 定位到物品，然后根据物品信息 获取中标规则中定义的中标数量
			int winRuleSupQty = getWinerQty(winruleSupQtyMap, projectId, packageId, purlistId);
			int decisionSupQty = entry.getValue();
			
			if (!isVerifyOk(compareType, winRuleSupQty, decisionSupQty)) {
				// A package name of "ByItem" leaves the package prefix out of the message.
				if (!"ByItem".equals(packageName)) {
					message.append(packageName).append("--");
				}
				message.append(materialName).append(": ");
				message.append(String.format(ResManager.loadKDString("定标的中标供应商数量(%1$s), 不符合中标原则的中标供应商数量(%2$s)。",
						"SrcWinSupplierQtyValidator_3", "scm-src-opplugin", new Object[0]), decisionSupQty ,winRuleSupQty)).append("\n");
			}
		}
		
		if (message.length() > 0) {
			context.setMessage(message.toString());
			context.setSucced(false);
			return;
		}
	}
	
	/**
	 * Returns the item's count if it is positive, else the package's count if positive, else the
	 * project's entry. With an item count of 0 and a package count of 2, the result is 2.
	 */
	private int getWinerQty(Map<Long, Integer> winruleSupQtyMap, long projectId, long packageId, long purlistId) {
		if (null != winruleSupQtyMap.get(purlistId) && winruleSupQtyMap.get(purlistId) > 0) {
			return winruleSupQtyMap.get(purlistId);
		} else if (null != winruleSupQtyMap.get(packageId) && winruleSupQtyMap.get(packageId) > 0) {
			return winruleSupQtyMap.get(packageId);
		} else {
			return winruleSupQtyMap.get(projectId);
		}
	}
	
	/**
	 * Compares the decision count against the rule count using compareType. A rule count of 0
	 * passes whatever the decision count, and an unknown operator also passes. With "<=" and a
	 * rule count of 3, a decision count of 2 passes and 4 fails. A decision count of 0 fails
	 * whenever the rule count is set.
	 */
	private boolean isVerifyOk(String compareType, int winRuleSupQty, int decisionSupQty) {
		// 定标原则中未定义 中标供应商数量
		if (winRuleSupQty == 0) {
			return true;
		}
		// 定标原则定义了，则需要定标供应商数量不能为0
		if (decisionSupQty == 0) {
			return false;
		}
		switch (compareType) {
			case "=": {
				return decisionSupQty == winRuleSupQty;
			}
			case "<=": {
				return decisionSupQty <= winRuleSupQty;
			}
			case "<": {
				return decisionSupQty < winRuleSupQty;
			}
			case ">": {
				return decisionSupQty > winRuleSupQty;
			}
			case ">=": {
				return decisionSupQty >= winRuleSupQty;
			}
			default: {
				return true;
			}
		}
	}

}
