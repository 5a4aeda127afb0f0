/*
 * Checks that each purchase-list row has a positive maximum price when the project's purchase list
 * is audited and its bidding pattern is "2" or "3". A blank pattern fails at once. Other patterns,
 * and bills whose parent entity is not src_project, pass. Otherwise it loads the purchase list and
 * walks its template components in order. For each component it picks the price field from the
 * component's tax and decision types and scans the rows. It stops at the first component that has
 * failing rows.
 */
package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.pds.common.vie.PdsVieHelper;

/**
 * <p>竞价模式为2或3时，校验已审核采购清单各行的最高限价字段不能为空</p>
 */
public class SrcVieRulePurlistValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData context) {
		DynamicObject billObj = context.getBillObj();
		Long projectId = billObj.getLong("id");
		// The purchase list is looked up by the same id as the bill, together with the audited
		// status.
		QFilter purlistFilter = new QFilter("id", "=", projectId);
		purlistFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getVal());
		boolean isAudited = QueryServiceHelper.exists("src_purlist", purlistFilter.toArray());
		if (!isAudited) {
			return;
		}
		String viePattern = billObj.getString("viepattern");
		// The blank-pattern check comes before the pattern filter, so a missing pattern is
		// reported even though only patterns 2 and 3 need prices.
		if (StringUtils.isBlank(viePattern)) {
			getUnSuccedResult(context, ResManager.loadKDString("竞价模式不能为空，请先到竞价规则中设置竞价模式。", "SrcVieRulePurlistValidator_0", "scm-src-opplugin", new Object[0]));
			return;
		}
		if (!viePattern.equals("2") && !viePattern.equals("3")) {
			return;
		}
		String pentitykey = billObj.getString("pentitykey");
		if (!Objects.equals(pentitykey, "src_project")) {
			return;
		}
		
		DynamicObject purlistObj = BusinessDataServiceHelper.loadSingle(projectId, "src_purlist");
		List<String> compKeyList = TemplateUtil.getCompKeyListByTplEntry(purlistObj, false);
		for(String compKey : compKeyList){
			// Component data is reloaded per key by the bill id, and its taxtype and decisiontype
			// can differ from one component to the next.
			DynamicObject compObj = TemplateUtil.getComponentData(billObj.getLong("id"),"src_purlist",compKey);
			String taxType = compObj.getString("taxtype");
			String decisionType = compObj.getString("decisiontype");
			Map<String, String> viePatternTitleMap = PdsVieHelper.getViePatternTitle(viePattern, taxType);
			// The field checked and its display name both come from this map, so each component
			// may check a different price field.
			Map<String, String> maxPriceFieldMap = PdsVieHelper.getMaxPriceField(decisionType, taxType);
			String maxPriceField = maxPriceFieldMap.get("fieldid");
			String fieldName = maxPriceFieldMap.get("fieldname");
			DynamicObjectCollection rows = compObj.getDynamicObjectCollection("entryentity");
			if (CollectionUtils.isEmpty(rows))
				continue;
			// The row number is 1-based and advances for every row, so it matches the row's
			// position. For prices 5, 0 and 3, only row 2 is reported.
			int i = 1;
			StringBuilder sb = new StringBuilder();
			for(DynamicObject row : rows) {
				// Zero and negative prices fail as well as unset ones.
				if (row.getBigDecimal(maxPriceField).compareTo(BigDecimal.ZERO) <= 0) {
					// The component title is written once, before that component's first failing
					// row.
					if (sb.length() == 0) {
						String showTitle = PdsCommonUtils.getShowCompTitle("src_purlist", compKey, PdsCommonUtils.getCompRegData("src_purlist", compKey));
						sb.append(showTitle).append('\n');
					}
					sb.append(MessageFormat.format(ResManager.loadKDString("第{0}行,{1}时，{2}不允许为空。", "SrcVieRulePurlistValidator_3",
							"scm-src-opplugin", new Object[0]), i, viePatternTitleMap.get("viepattern"), fieldName));
					sb.append('\n');
				}
				i++;
			}
			if(StringUtils.isNotBlank(sb.toString())) {
				getUnSuccedResult(context, sb.toString());
				// Returning here leaves any later components unchecked.
				return;
			}
		}

	}

}
