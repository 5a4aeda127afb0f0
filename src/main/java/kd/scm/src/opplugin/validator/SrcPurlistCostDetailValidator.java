/*
 * Requires that no purchase-list row has costdetail equal to "0", but only when the sourcing
 * flow's isEnableCostDetail extension parameter is on for the project. buildMessage turns each
 * such row into one line naming its 1-based position. Any line fails the validation with all lines
 * joined; an empty entry collection passes.
 */
package kd.scm.src.opplugin.validator;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 启用成本明细时，标的的成本明细必须已处理的校验类。
 */
public class SrcPurlistCostDetailValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData context) {
		DynamicObject billObj = context.getBillObj();
		// The flow id and the project id both come through the bill's projectf7 reference and
		// select which pds_flowconfig parameter value is read.
		long sourceFlowId = billObj.getLong("projectf7.srctype.id");
		Object isEnableObj = ExtParameterUtils.getExtParameterValueById("pds_flowconfig",sourceFlowId,
				"isEnableCostDetail",false,billObj.getLong("projectf7.id"));
		boolean isEnableCostDetail = ExtParameterUtils.convertToBoolen(isEnableObj);
		if (!isEnableCostDetail){
			return;
		}
		DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
		if(rows.size() == 0){return;}
		// The index starts at zero and buildMessage adds one, so the third row is reported as item
		// 3.
		int index = 0;
		StringBuilder message = new StringBuilder();
		for (DynamicObject row : rows){
			if ("0".equals(row.getString("costdetail"))){
				message.append(buildMessage(row,index));
			}
			index++;
		}
		if (StringUtils.isNotBlank(message.toString())){
			context.setSucced(false);
			context.setMessage(message.toString());
		}
	}
	private StringBuilder buildMessage(DynamicObject row, int index) {
		StringBuilder sb = new StringBuilder();
		sb.append(MessageFormat.format(ResManager.loadKDString("标的{0}：成本明细未处理。", "SrcPurlistCostDetailValidator_1", "scm-src-opplugin"), index + 1));
		sb.append('\n');
		return sb;
	}
}
