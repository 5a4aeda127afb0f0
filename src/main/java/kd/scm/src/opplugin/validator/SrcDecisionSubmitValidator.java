/*
 * Platform validator that, for each bill being submitted, looks for a current src_compare node.
 * When one exists, it loads the src_compare record with the bill's own primary key. If that
 * record's billstatus is not C, it adds an error for that bill.
 */
package kd.scm.src.opplugin.validator;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.src.common.util.SrcBidCompTplUtil;

/**
 * 定标提交时校验
 *   存在开商务标单据，必须审核完毕。
 * 
 *
 */
public class SrcDecisionSubmitValidator extends AbstractValidator {

	@Override
	public void validate() {
		for(ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject data = dataEntity.getDataEntity();
			DynamicObject currNode = SrcBidCompTplUtil.getCurrNode(data, "src_compare", false);
			if(Objects.nonNull(currNode)) {
				// Only billstatus is loaded; if no src_compare record has this key, no error is
				// added.
				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(data.getPkValue(),
						"src_compare", "billstatus");
				if(Objects.nonNull(dynamicObject) && !Objects.equals(dynamicObject.getString("billstatus"), "C")) {
					this.addErrorMessage(dataEntity, ResManager.loadKDString("开商务标单据未审核, 不允许提交。",
							"SrcDecisionSubmitValidator_0", "scm-src-opplugin", new Object[0]));
				}
			}
		}
	}

}
