/*
 * Checks that, for each package and each index base type, the weights on the entry rows add up to
 * the expected ratio for this kind of bill, and fails the validation when they do not. It first
 * builds a map from base-type code to expected total. Aptitude-config bills expect 100 for codes
 * "4" and "7", and the evaluate config expects 100 for "8". Any other bill takes codes "1", "2",
 * "3" and "6" from its own ratio fields. It then sums row weights under a "packageName|baseType"
 * key and compares each sum with its target. Each mismatch adds one line to the error message,
 * worded per package or per project.
 */
package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

import org.apache.commons.lang3.StringUtils;

/**
 * @description :验证寻源采购项目-开标配置单据中项目或者标包权重
 */
public class SrcBidOpenCfgPkgWeightValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData context) {

		DynamicObject billObj = context.getBillObj();
		// Expected total per base-type code. A code that has no entry here, or whose ratio field
		// on the bill is null, is never checked.
		Map<String, BigDecimal> baseTypeMap = new HashMap<String, BigDecimal>(16);
		// 如果是资审设置，则资质类指标占比都默认按100
		if (billObj.getDataEntityType().getName().equals("src_aptitudeconfig")
				|| billObj.getDataEntityType().getName().equals("src_aptitudeconfig2")) {
			// Codes "4" and "7" share one target and one message in the switch below.
			baseTypeMap.put("4", new BigDecimal(100));
			baseTypeMap.put("7", new BigDecimal(100));
		} else if (billObj.getDataEntityType().getName().equals("src_evaluateconfig")) { // 专家开标设置
			// 专家考评
			baseTypeMap.put("8", new BigDecimal(100));
		} else {
			// 技术占比
			baseTypeMap.put("1", billObj.getBigDecimal("ratio_tec"));
			// 商务占比
			baseTypeMap.put("2", billObj.getBigDecimal("ratio_biz"));
			// 商务综合评分
			baseTypeMap.put("3", billObj.getBigDecimal("ratio_oth"));
			// 综合评标
			baseTypeMap.put("6", billObj.getBigDecimal("ratio_syn"));
		}
		DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
		StringBuilder sb = new StringBuilder();
		Map<String, BigDecimal> weightMap = new HashMap<String, BigDecimal>(16);
		for (DynamicObject row : rows) {
			// 没有引用指标则跳过
			if (row.getDynamicObject("indextype") == null) {
				continue;
			}
			// Rows without an index type were skipped above, so this dereference only sees rows
			// that reference an index.
			String baseType = row.getDynamicObject("indextype")
					.getString("basetype");
			// The key joins package name and base type with "|", so equal base types in different
			// packages are summed apart. Rows with a blank package share one key per base type.
			String key = row.getString("package.packagename") + "|" + baseType;
			// Accumulates weights per key. For example, package "A" rows of base type "1" with
			// weights 40 and 50 give "A|1" = 90.
			weightMap.put(key, weightMap.get(key) == null ? row.getBigDecimal("weight")
					: row.getBigDecimal("weight").add(weightMap.get(key)));
		}
		for (Map.Entry<String, BigDecimal> entry : weightMap.entrySet()) {
			String key = entry.getKey();
			// The pipe is escaped because split takes a regex. A blank package name gives ["",
			// baseType], so index 1 is still the base type.
			String[] splitKey = key.split("\\|");
			String packageName = splitKey[0];
			String baseType = splitKey[1];
			// 如果不存在，跳过校验
			if (null == baseTypeMap.get(baseType)) {
				continue;
			}
			// compareTo is used instead of equals, so 100 and 100.00 count as equal, because
			// BigDecimal.equals also compares scale. With the example above, 90 against a
			// ratio_tec of 100 is unequal and falls through to the switch.
			boolean isNotEqual = entry.getValue().compareTo(baseTypeMap.get(baseType)) > 0
					|| entry.getValue().compareTo(baseTypeMap.get(baseType)) < 0;
			if (!isNotEqual) {
				continue;
			}
			// The evaluate config holds the manage type on the bill itself. Other bills read it
			// through the project reference.
			String manageType = null;
			if (billObj.getDataEntityType().getName().equals("src_evaluateconfig")) { // 专家开标设置
				manageType = billObj.getString("managetype");
			} else {
				manageType = billObj.getString("projectf7.managetype");
			}
			// Each base type picks its own localized wording. Sum and target are both rounded
			// half-up to two decimals, so the example prints 90.00 and 100.00.
			switch (baseType) {
			case "1":
				if (isByPackage(packageName, manageType)) {
					sb.append(String.format(ResManager
							.loadKDString("%1$s的技术占比之和为%2$s，不等于%3$s。",
									"SrcBidOpenCfgPkgWeightValidator_0", "scm-src-opplugin", new Object[0]),
							packageName, weightMap.get(key).setScale(2, BigDecimal.ROUND_HALF_UP),
							baseTypeMap.get(baseType).setScale(2, BigDecimal.ROUND_HALF_UP))).append("\n");
				} else {
					sb.append(String.format(ResManager
							.loadKDString("技术占比之和为%1$s，不等于%2$s。",
									"SrcBidOpenCfgPkgWeightValidator_1", "scm-src-opplugin", new Object[0]),
							weightMap.get(key).setScale(2, BigDecimal.ROUND_HALF_UP),
							baseTypeMap.get(baseType).setScale(2, BigDecimal.ROUND_HALF_UP))).append("\n");
				}
				break;
			case "2":
				if (isByPackage(packageName, manageType)) {
					sb.append(String.format(ResManager
							.loadKDString("%1$s的商务占比之和为%2$s，不等于%3$s。",
									"SrcBidOpenCfgPkgWeightValidator_2", "scm-src-opplugin", new Object[0]),
							packageName, weightMap.get(key).setScale(2, BigDecimal.ROUND_HALF_UP),
							baseTypeMap.get(baseType).setScale(2, BigDecimal.ROUND_HALF_UP))).append("\n");
				} else {
					sb.append(String.format(ResManager
							.loadKDString("商务占比之和为%1$s，不等于%2$s。",
									"SrcBidOpenCfgPkgWeightValidator_3", "scm-src-opplugin", new Object[0]),
							weightMap.get(key).setScale(2, BigDecimal.ROUND_HALF_UP),
							baseTypeMap.get(baseType).setScale(2, BigDecimal.ROUND_HALF_UP))).append("\n");
				}
				break;
			case "3":
				if (isByPackage(packageName, manageType)) {
					sb.append(String.format(ResManager
							.loadKDString("%1$s的商务综合占比之和为%2$s，不等于%3$s。",
									"SrcBidOpenCfgPkgWeightValidator_4", "scm-src-opplugin", new Object[0]),
							packageName, weightMap.get(key).setScale(2, BigDecimal.ROUND_HALF_UP),
							baseTypeMap.get(baseType).setScale(2, BigDecimal.ROUND_HALF_UP))).append("\n");
				} else {
					sb.append(String.format(ResManager
							.loadKDString("商务综合占比之和为%1$s，不等于%2$s。",
									"SrcBidOpenCfgPkgWeightValidator_5", "scm-src-opplugin", new Object[0]),
							weightMap.get(key).setScale(2, BigDecimal.ROUND_HALF_UP),
							baseTypeMap.get(baseType).setScale(2, BigDecimal.ROUND_HALF_UP))).append("\n");
				}
				break;
			case "4":
			case "7":
				if (isByPackage(packageName, manageType)) {
					sb.append(String.format(ResManager
							.loadKDString("%1$s的资质审查占比之和为%2$s，不等于%3$s。",
									"SrcBidOpenCfgPkgWeightValidator_6", "scm-src-opplugin", new Object[0]),
							packageName, weightMap.get(key).setScale(2, BigDecimal.ROUND_HALF_UP),
							baseTypeMap.get(baseType).setScale(2, BigDecimal.ROUND_HALF_UP))).append("\n");
				} else {
					sb.append(String.format(ResManager
							.loadKDString("资质审查占比之和为%1$s，不等于%2$s。",
									"SrcBidOpenCfgPkgWeightValidator_7", "scm-src-opplugin", new Object[0]),
							weightMap.get(key).setScale(2, BigDecimal.ROUND_HALF_UP),
							baseTypeMap.get(baseType).setScale(2, BigDecimal.ROUND_HALF_UP))).append("\n");
				}
				break;
			case "6":
				if (isByPackage(packageName, manageType)) {
					sb.append(String.format(ResManager
							.loadKDString("%1$s的综合评标占比之和为%2$s，不等于%3$s。",
									"SrcBidOpenCfgPkgWeightValidator_8", "scm-src-opplugin", new Object[0]),
							packageName, weightMap.get(key).setScale(2, BigDecimal.ROUND_HALF_UP),
							baseTypeMap.get(baseType).setScale(2, BigDecimal.ROUND_HALF_UP))).append("\n");
				} else {
					sb.append(String.format(ResManager
							.loadKDString("综合评标占比之和为%1$s，不等于%2$s。",
									"SrcBidOpenCfgPkgWeightValidator_9", "scm-src-opplugin", new Object[0]),
							weightMap.get(key).setScale(2, BigDecimal.ROUND_HALF_UP),
							baseTypeMap.get(baseType).setScale(2, BigDecimal.ROUND_HALF_UP))).append("\n");
				}
				break;
			case "8":
				// Code "8" has only a project-level message, whatever the package or manage type.
				sb.append(String.format(
						ResManager.loadKDString("专家考评占比之和为%1$s，不等于%2$s。",
								"SrcBidOpenCfgPkgWeightValidator_11", "scm-src-opplugin", new Object[0]),
						weightMap.get(key).setScale(2, BigDecimal.ROUND_HALF_UP),
						baseTypeMap.get(baseType).setScale(2, BigDecimal.ROUND_HALF_UP))).append("\n");
				break;
			default:
				break;
			}
		}
		// All mismatches are reported together as one newline-separated message. An empty builder
		// leaves the context unchanged.
		if (sb.length() > 0) {
			context.setSucced(false);
			context.setMessage(sb.toString());
		}
	}

	/**
	 * Per-package wording is used only when the manage type is "2" and the row had a non-blank
	 * package name.
	 */
	private boolean isByPackage(String packageName, String manageType) {
		return StringUtils.isNotBlank(packageName) && "2".equals(manageType);
	}

}
