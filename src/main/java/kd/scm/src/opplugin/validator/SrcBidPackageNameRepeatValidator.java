/*
 * Rejects a package-settings bill whose entry rows repeat a package name. It counts the rows for
 * each packagename and reports every name that appears more than once, comma-separated, in one
 * message.
 */
package kd.scm.src.opplugin.validator;

import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * @description : 寻源采购项目 -标包设置 标包名称重复时，执行提交返回错误信息
 */
public class SrcBidPackageNameRepeatValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData context) {
		DynamicObjectCollection rows = context.getBillObj()
				.getDynamicObjectCollection("entryentity");
		// A missing or empty entry list passes without changes.
		if (null == rows || rows.size() == 0) {
			return;
		}
		// Maps each package name to the number of rows that carry it. For example, rows A, B, A, C
		// give A=2, B=1, C=1.
		Map<String, Integer> packageMap = rows.stream()
				.collect(Collectors.groupingBy(e -> e.getString("packagename"),
						Collectors.collectingAndThen(Collectors.toList(), value -> value.size())));
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Integer> entry : packageMap.entrySet()) {
			if (entry.getValue() > 1) {
				// Each repeated name is listed once, however many times it repeats, followed by a
				// comma.
				sb.append(entry.getKey()).append(",");
			}
		}
		if (sb.length() > 0) {
			context.setSucced(false);
			// The trailing comma is cut off, so the example above reports just "A". Names come out
			// in HashMap iteration order.
			context.setMessage(String.format(
					ResManager.loadKDString("这些标包名称重复了，请修改：%1$s。",
							"SrcBidPackageNameRepeatValidator_0", "scm-src-opplugin", new Object[0]),
					sb.toString().substring(0, sb.length() - 1)));
		}
	}

}
