/*
 * For ratio types other than 1, 2 and 9, finds the project's packages (type 3) or items (any other
 * type) that have no share-allocation row in the bill. Each one found gets its own line of the
 * message. For a ratio-type change bill, the project comes from the projectf7 reference and the
 * type from newratiotype.
 */
package kd.scm.src.opplugin.validator;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * <p>按比例分配时，子页面包和物品不能少于主页面包和物品</p>
 *<p>校验过程：
 *     #. 获取当前页面分录数据，比率类型为1、2或9时跳过
 *
 *     变更单src_ratiotypechg以projectf7为项目
 *     比率类型为3时：项目下未设置份额分配比率的标段逐一提示
 *     其他：项目下未设置份额分配比率的标的逐一提示
 *
 *</p>
 */
public class SrcWinRuleRatioPackagePurlistValidator implements ISrcValidator {
	 

	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData context) {
		DynamicObject billObj = context.getBillObj();
		// By default the bill's own primary key is used as the project id.
		Long projectId = SrmCommonUtil.getPkValue(billObj);
		String fieldName = "ratiotype";
		if (billObj.getDataEntityType().getName().equals("src_ratiotypechg")) {
			// A change bill points to its project through projectf7, so the id and the type field
			// both change here.
			projectId = billObj.getDynamicObject("projectf7").getLong("id");
			fieldName = "newratiotype";
		}
		String ratioType = PdsCommonUtils.object2String(billObj.get(fieldName), "1");
		// Type 2 is skipped here as well, unlike the 100-percent check.
		if ("1".equals(ratioType) || "9".equals(ratioType) || "2".equals(ratioType)) {
			return;
		}
		QFilter qfilter = new QFilter("project", "=", projectId);
		DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
		StringBuilder sb = new StringBuilder();
		if ("3".equals(ratioType)) {
			//标段
			Set<Long> idSet = rows.stream().map(e -> e.getLong("package.id")).collect(Collectors.toSet());
			// "not in" keeps only the project's packages that have no row.
			qfilter.and("id", "not in", idSet);
			DynamicObjectCollection packageRows = QueryServiceHelper.query("src_packagef7", "packagename", qfilter.toArray());
			for (DynamicObject packageRow : packageRows) {
				sb.append(String.format(ResManager.loadKDString("标段：%1$s",
						"SrcWinRuleRatioPackagePurlistValidator_0", "scm-src-opplugin", new Object[0]),
						packageRow.getString("packagename")))
						.append(ResManager.loadKDString("请设置份额分配比率。",
								"SrcWinRuleRatioPackagePurlistValidator_1", "scm-src-opplugin", new Object[0]))
						.append("\n");
			}
		} else {
			//物品
			Set<Long> idSet = rows.stream().map(e -> e.getLong("purlist.id")).collect(Collectors.toSet());
			qfilter.and("id", "not in", idSet);
			// Items are limited to those whose billtype is '1'.
			qfilter.and("billtype", "=", '1');
			// The item name is read from the field "materialnane", the same key used below.
			DynamicObjectCollection purlistRows = QueryServiceHelper.query("src_purlistf7", "materialnane", qfilter.toArray());
			for (DynamicObject purlistRow : purlistRows) {
				sb.append(String.format(ResManager.loadKDString("标的：%1$s",
						"SrcWinRuleRatioPackagePurlistValidator_2", "scm-src-opplugin", new Object[0]),
						purlistRow.getString("materialnane")))
						.append(ResManager.loadKDString("请设置份额分配比率。",
								"SrcWinRuleRatioPackagePurlistValidator_1", "scm-src-opplugin", new Object[0]))
						.append("\n");
			}
		}
		// Every missing package or item is reported in one message.
		if (sb.length() > 0) {
			context.setMessage(sb.toString());
			context.setSucced(false);
		}
	}

}
