/*
 * Checks winning-supplier shares and confirmed quantities on a project's purchase-list entries.
 * verifyOrderRatio first asks SrcWinruleUtils whether the check applies. It then queries
 * src_purlistf7 rows that are not discarded and have entry status C, narrowed to the context's
 * purchase-list ids when any are given. Rows whose result is in a configured set and whose entry
 * status equals OPENED are checked three ways: no zero share, shares per purchase list summing to
 * 100, and confirmed quantities summing to the list quantity. Every failure text is appended to
 * one builder, so all problems are reported together in a single failed result.
 */
package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.PdsLettersTypeEnum;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.util.SrcWinruleUtils;

/**
 * 校验中标供应商分配比例
 * 
 *
 */
public class SrcDecisionOrderRatioValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData context) {
		this.verifyOrderRatio(context);
	}

	protected void verifyOrderRatio(SrcValidatorData context) {
		StringBuilder sb = new StringBuilder();
		long projectId = SrmCommonUtil.getPkValue(context.getBillObj());
		if (!SrcWinruleUtils.isNeedValidateOrderRatio(projectId)) {
			return;
		}
		QFilter qFilter = new QFilter("project.id", "=", projectId);
		qFilter.and("isdiscarded", "=", "0");
		qFilter.and("entrystatus", "=", "C");
		if (null != context.getPurlistIds() && context.getPurlistIds().size() > 0) {
			qFilter.and("purlist", "in", context.getPurlistIds());
		}
		String selectFields = "purlist.id,purlist.materialnane,result,entrystatus,orderratio,qty,cfmqty";
		DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7", selectFields, qFilter.toArray());
		//分配比例
		Object orderRatioObj = ParamUtil.getParamObj("0DUM2+6E41IA", "orderratio");
		String orderRatio = String.valueOf(orderRatioObj == null ? ",1,2,5," : orderRatioObj);
		// Splitting ",1,2,5," yields an empty first element, which the filter drops, leaving codes
		// 1, 2 and 5.
		List<String> orderRatioIndex = Arrays.stream(orderRatio.split(",")).filter(StringUtils::isNotEmpty)
				.collect(Collectors.toList());
		// A single qualifying row with a share equal to zero is enough to add the message below.
		boolean orderRatioIsBreak = rows.stream().filter(row -> orderRatioIndex.contains(row.getString("result")))
				.filter(row -> Objects.equals(ProjectStatusEnums.OPENED.getValue(), row.getString("entrystatus")))
				.anyMatch(e -> BigDecimal.ZERO.compareTo(e.getBigDecimal("orderratio")) == 0);
		if (orderRatioIsBreak) {
			// The message names each configured result code through PdsLettersTypeEnum, joined
			// with "/"; codes 1, 2 and 5 give three names separated by slashes.
			String message = orderRatioIndex.stream()
					.map(str -> PdsLettersTypeEnum.fromVal(str).getName()).collect(Collectors.joining("/"));
			sb.append(String.format(ResManager.loadKDString("%1$s供应商份额不能为空。",
					"SrcDecisionOrderRatioValidator_0", "scm-src-opplugin", new Object[0]), message));
		}
		// These collect the material names of purchase lists that fail the share sum and the
		// quantity sum.
		List<String> ratioResult = new ArrayList<String>(16);
		List<String> qtyResult = new ArrayList<String>(16);
		//根据采购清单分组
		Map<String, List<DynamicObject>> purListMap = rows.stream()
				.filter(row -> orderRatioIndex.contains(row.getString("result")))
				.filter(row -> Objects.equals(ProjectStatusEnums.OPENED.getValue(), row.getString("entrystatus")))
				.collect(Collectors.groupingBy(row -> row.getString("purlist.id")));

		// Grouping by purchase-list id makes each sum check run once per list, and the same
		// filters as above keep only qualifying rows.
		for (Map.Entry<String, List<DynamicObject>> purListEntry : purListMap.entrySet()) {
			List<DynamicObject> entries = purListEntry.getValue();
			// 当供应商只有一个时，不需要校验
			if (entries.size()==1) {
				continue;
			}
			// The shares must total exactly 100; for example, 60 and 40 pass, while 60 and 30 add
			// the list's material name.
			BigDecimal ratioSum = entries.stream().map(e -> e.getBigDecimal("orderratio"))
					.reduce(BigDecimal.ZERO, BigDecimal::add);
			if (ratioSum.compareTo(new BigDecimal(100)) != 0) {
				ratioResult.add(purListEntry.getValue().get(0).getString("purlist.materialnane"));
			}
			BigDecimal qtySum = entries.stream().map(e -> e.getBigDecimal("cfmqty"))
					.reduce(BigDecimal.ZERO, BigDecimal::add);
			// The required quantity is read from the first row only; qty 100 with cfmqty 70 and 30
			// passes.
			BigDecimal qty = entries.get(0).getBigDecimal("qty");
			if (qtySum.compareTo(qty) != 0) {
				qtyResult.add(purListEntry.getValue().get(0).getString("purlist.materialnane"));
			}
		}
		// The string is empty when no list failed, and in that case the message is skipped.
		String tatioMaterialName = String.join(",", ratioResult);
		//分配比例 总和校验
		if (StringUtils.isNotEmpty(tatioMaterialName)) {
			sb.append(String.format(ResManager.loadKDString("标的名称为%1$s的份额之和必须为100。",
					"SrcDecisionOrderRatioValidator_3", "scm-src-opplugin", new Object[0]), tatioMaterialName));
		}
		String qtyMaterialName = String.join(",", qtyResult);
		//标的数量 总和校验
		if(StringUtils.isNotEmpty(qtyMaterialName)) {
			sb.append(String.format(ResManager.loadKDString("标的名称为“%1$s”的定标数量之和必须等于标的数量。",
					"SrcDecisionOrderRatioValidator_2", "scm-src-opplugin", new Object[0]), qtyMaterialName));
		}
		// The result is marked failed only when at least one check added text.
		if (sb.length() > 0) {
			context.setMessage(sb.toString());
			context.setSucced(false);
		}
	}
}
