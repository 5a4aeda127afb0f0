/*
 * Checks the tiered quantity ranges on purchase list rows, unless the project's tiered type is
 * "1". For type "2", each entry row's qtyfrom must be below its qtyto. For type "3", each
 * sub-entry row's tieredqtyfrom must be below its tieredqtyto. validate walks the rows, hands each
 * range to verifyRange, collects the returned messages and fails the context once with the joined
 * text. For type "3", a zero upper bound on the last sub-row is first replaced in the bill object,
 * so the top tier counts as open-ended.
 */
package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;
import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

public class SrcPurlistTieredQtyRangeValidator implements ISrcValidator {
	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData context) {
		DynamicObject billObj = context.getBillObj();
		// Reads the tier type through the projectf7 reference. "1" is the fallback passed to
		// object2String, and that value skips every check.
		String tieredType = PdsCommonUtils.object2String(context.getBillObj().getString("projectf7.tieredtype"), "1");
		if ("1".equals(tieredType)) {// 1=无阶梯
			return;
		}

		DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
		// With no entry rows there is nothing to check, and the context is left as it is.
		if (rows.size() == 0) {
			return;
		}
		// Zero-based entry row counter, shown one-based in messages.
		int index = 0;
		StringBuilder message = new StringBuilder();
		for (DynamicObject row : rows) {

			if ("2".equals(tieredType)) {// 2=普通阶梯
				message.append(verifyRange(row, "qtyfrom", "qtyto", index, -1));
			} else if ("3".equals(tieredType)) { // 3=二维阶梯
				DynamicObjectCollection subRows = row.getDynamicObjectCollection("subentryentity");
				if (subRows.size() > 0) {
					int subIndex = 0;
					for (DynamicObject subRow : subRows) {
						// Only the last sub-row gets this fill-in. A top tier of 100 to 0 becomes
						// 100 to 999999999 and passes, while the same zero on an earlier tier
						// fails. The value is written into the row itself.
						if (subIndex == subRows.size() - 1
								&& subRow.getBigDecimal("tieredqtyto").compareTo(BigDecimal.ZERO) == 0) {
							subRow.set("tieredqtyto", 999999999);
						}
						// A subIndex of 0 or more selects the per-tier message wording.
						message.append(verifyRange(subRow, "tieredqtyfrom", "tieredqtyto", index, subIndex));
						subIndex++;
					}
				}
			}
			index++;
		}

		// The context fails only when at least one range produced text.
		if (StringUtils.isNotBlank(message.toString())) {
			context.setSucced(false);
			context.setMessage(message.toString());
		}
	}

	/**
	 * Flags a row when either bound is above zero and from is greater than or equal to the
	 * upper-bound field (qtyFromTo). For example, 0 to 0 passes, 10 to 10 fails, and 5 to 0 fails.
	 * A subIndex of -1 picks the single-level message. Returns an empty builder when the range is
	 * fine, and each error ends with a newline.
	 */
	private StringBuilder verifyRange(DynamicObject row, String qtyFromField, String qtyFromTo, int index,
			int subIndex) {
		StringBuilder sb = new StringBuilder();
		if ((row.getBigDecimal(qtyFromField).compareTo(BigDecimal.ZERO) > 0
				|| row.getBigDecimal(qtyFromTo).compareTo(BigDecimal.ZERO) > 0)
				&& row.getBigDecimal(qtyFromField).compareTo(row.getBigDecimal(qtyFromTo)) >= 0) {

			if (subIndex >= 0) {
				sb.append(MessageFormat.format(
						ResManager.loadKDString("标的{0}-阶梯{1}：“阶梯数量从”应小于“阶梯数量至”。",
								"SrcPurlistTieredQtyRangeValidator_0",
								"scm-src-opplugin"),
						index + 1, subIndex + 1));
			} else {
				sb.append(MessageFormat.format(
						ResManager.loadKDString("标的{0}：“阶梯数量从”应小于“阶梯数量至”",
								"SrcPurlistTieredQtyRangeValidator_1", "scm-src-opplugin"),
						index + 1));
			}
			sb.append('\n');
		}
		return sb;
	}

}
