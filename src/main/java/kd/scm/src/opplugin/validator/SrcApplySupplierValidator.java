/*
 * Limits project-type sourcing applications to one supplier when the source type is DIRECT_PUR,
 * NET_PUR, INPUT_PRICE, CONFIRM_PRICE or INTERNAL_SALE. Non-project bills and other source types
 * return at once. Otherwise suppliers with a non-blank name are counted, and more than one fails
 * the validation with the count in the message.
 */
package kd.scm.src.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * @Title: SrcApplySupplierValidator
 * @Description: 寻源申请供应商校验器
 */
public class SrcApplySupplierValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	/**
	 * Names the bill fields that must be loaded before validate runs, including the supplier entry
	 * and the name column read by the count.
	 */
	public Set<String> getOnPreparePropertys() {
		Set<String> propertys = new HashSet<>(8);
		propertys.add("isproject");
		propertys.add("sourcetype2");
		propertys.add("srctype2");
		propertys.add("entrysupplier");
		propertys.add("entrysupplier.supname");
		return propertys;
	}

	@Override
	public void validate(SrcValidatorData validatorData) {
		// 非项目申请
		if ("0".equals(validatorData.getBillObj().getString("isproject"))) {
			return;
		}
		StringBuilder sb = new StringBuilder();
        // 只允许单个供应商的寻源方式
        Set<Long> sourceTypeSet = PdsCommonUtils.buildSet(
                new Long[] { SourceTypeEnums.DIRECT_PUR.getId(), SourceTypeEnums.NET_PUR.getId(),
						SourceTypeEnums.INPUT_PRICE.getId(), SourceTypeEnums.CONFIRM_PRICE.getId(), 
						SourceTypeEnums.INTERNAL_SALE.getId()});
		if (!sourceTypeSet.contains(validatorData.getBillObj().getLong("sourcetype2.id"))) {
			return;
		}
		DynamicObjectCollection supplierRows = validatorData.getBillObj().getDynamicObjectCollection("entrysupplier");
		// Rows whose supname is null, empty or whitespace do not count. For example, three
		// supplier rows with one blank name give a count of 2, which fails, while one named row
		// plus any number of blank rows passes.
		long count = supplierRows.stream().filter(e -> !StringUtils.isBlank(e.getString("supname"))).count();
		if (count > 1) {
			sb.append(
					String.format(ResManager.loadKDString("核价/紧急采购/网购比价/价格录入的供应商最多一个，当前供应商数量为：%s，请修改为一个供应商。", "SrcApplySupplierValidator_7", "scm-src-opplugin"), count));
			sb.append("\n");
		}
		if (sb.length() > 0) {
			validatorData.setMessage(sb.toString());
			validatorData.setSucced(false);
		}
	}
}
