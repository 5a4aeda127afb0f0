/*
 * Rejects a bill when any scene row using one of five source types (direct purchase, online
 * purchase, input price, confirm price or internal sale) lists more than one supplier.
 * getOnPreparePropertys returns the entry field paths to prepare. validate walks the entry rows,
 * writes one line per offending row, and then fails once with all the lines.
 */
package kd.scm.src.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 直接采购、网上采购、录入价格、确认价格、内部销售等寻源方式下，供应商数量不能超过1
 *  
 *
 */
public class SrcDecisionSupplierValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	public Set<String> getOnPreparePropertys() {
		Set<String> propertys = new HashSet<String>(8);
		propertys.add("entry");
		propertys.add("entry.purtype");
		propertys.add("entry.suppliers");
		propertys.add("entry.scenename_des1");
		return propertys;
	}
	
	@Override
	public void validate(SrcValidatorData validatorData) {
		StringBuilder sb = new StringBuilder();
		// Source types are matched by id against the row's purtype.id.
		Set<Long> sourceTypeSet = PdsCommonUtils.buildSet(new Long[] { SourceTypeEnums.DIRECT_PUR.getId(), SourceTypeEnums.NET_PUR.getId(),
				SourceTypeEnums.INPUT_PRICE.getId(), SourceTypeEnums.CONFIRM_PRICE.getId(), SourceTypeEnums.INTERNAL_SALE.getId()});
		DynamicObjectCollection sceneRows = validatorData.getBillObj().getDynamicObjectCollection("entry");
		for(DynamicObject sceneRow : sceneRows) {
			// Rows with any other source type are not checked, however many suppliers they hold.
			if(!sourceTypeSet.contains(sceneRow.getLong("purtype.id"))) {
				continue;
			}
			DynamicObjectCollection supplierRows = sceneRow.getDynamicObjectCollection("suppliers");
			if(supplierRows.size() > 1) {
				// Each line reads scene name, "--", source type name, a colon, then the message; a
				// row with three suppliers reports 3.
				sb.append(sceneRow.getString("scenename_des1")).append("--");
				sb.append(sceneRow.getString("purtype.name"));
				sb.append("：");
				sb.append(String.format(ResManager.loadKDString("供应商数量为：%s，请修改为一个供应商。",
						"SrcDecisionSupplierValidator_8", "scm-src-opplugin", new Object[0]), supplierRows.size()));
				sb.append("\n");
			}
		}
		// Failure is set once, after every row has been examined.
		if(sb.length() > 0) {
			validatorData.setMessage(sb.toString());
			validatorData.setSucced(false);
		}
	}




}
