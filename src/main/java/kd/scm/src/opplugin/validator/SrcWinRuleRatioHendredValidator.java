/*
 * For ratio types other than 1 and 9, checks the share-allocation rows of the bill or of a
 * ratio-type change bill. The rows must not be empty and must not repeat the same project, package
 * and item. Each row's orderratio must equal 100, and the per-rank shares must not increase from
 * one rank to the next. Row errors are collected and reported together.
 */
package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.util.SrcWinruleUtils;

/**
 * <p>按比例分配时，比率之和必须等于100</p>
 * <p>校验过程： 
 *      比率类型为1或9时跳过
 *      获取分录，判断分录是否为空，为空则提示，储存信息并返回
 *      循环分录，判断是否每一项的比率之和等于100，如果不等于则记录row信息和提示
 *      循环1到9，判断是否前面的比例都大于后面的，如果小于则记录row信息和提示
 * </p>
 *
 */
public class SrcWinRuleRatioHendredValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData context) {
		DynamicObject billObj = context.getBillObj();
		String fieldName = "ratiotype";
		// A ratio-type change bill keeps the type in a different field.
		if (billObj.getDataEntityType().getName().equals("src_ratiotypechg")) {
			fieldName = "newratiotype";
		}
		// "1" is passed as the fallback when the type field gives no value.
		String ratioType = PdsCommonUtils.object2String(billObj.get(fieldName), "1");
		if ("1".equals(ratioType) || "9".equals(ratioType)) {
			return;
		}
		DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
		if (rows.size() == 0) {
			getUnSuccedResult(context, ResManager.loadKDString("份额分配比率的分录不能为空，请先设置。", "SrcWinRuleRatioHendredValidator_0",
					"scm-src-opplugin", new Object[0]));
			return;
		}
		// The helper returns a map holding a "succed" flag and a "message" string, and a duplicate
		// row stops the check before any totals are read.
		Map<String, Object> resultMap = SrmCommonUtil.isRepeatForEntry(rows, "project", "package", "purlist");
		if (!(boolean) resultMap.get("succed")) {
			getUnSuccedResult(context, resultMap.get("message").toString());
			return;
		}
		BigDecimal hendred = new BigDecimal(100);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < rows.size(); i++) {
			// compareTo ignores scale, so 100.00 matches 100. A row whose total is not 100 is
			// reported and its ranks are not compared.
			if (rows.get(i).getBigDecimal("orderratio").compareTo(hendred) != 0) {
				sb.append(String.format(ResManager.loadKDString("第%1$s行的份额之和需等于100。",
						"SrcWinRuleRatioHendredValidator_1", "scm-src-opplugin", new Object[0]), i + 1)).append("\n");		
			} else {
				// Rank j is compared with rank j+1 for j from 1 to 9, which covers ten ranks. Rank
				// 1 at 30 and rank 2 at 40 gives one error naming ranks 1 and 2.
				for (int j = 1; j < 10; j++) {
					if (rows.get(i).getBigDecimal("orderratio" + SrcWinruleUtils.formatInt(j, true)).compareTo(rows
							.get(i).getBigDecimal("orderratio" + SrcWinruleUtils.formatInt(j + 1, true))) < 0) {
						sb.append(String.format(
								ResManager.loadKDString("第%1$s行的第%2$s名的份额不能小于第%3$s名的份额。",
										"SrcWinRuleRatioHendredValidator_2", "scm-src-opplugin", new Object[0]),
								i + 1, j, j + 1)).append("\n");
					}
				}
			}
		}
		if (sb.length() > 0) {
			getUnSuccedResult(context, sb.toString());
		}
	}
}
