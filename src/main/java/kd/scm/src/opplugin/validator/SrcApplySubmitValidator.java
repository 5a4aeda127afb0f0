/*
 * Rejects submitting a sourcing application when any of its src_detail rows, found by the bill's
 * primary key, has a delivery date before today. Rows with no arrival date are skipped.
 */
package kd.scm.src.opplugin.validator;

import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

public class SrcApplySubmitValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData validatorData) {
		QFilter qfilter = new QFilter("billid", "=", SrmCommonUtil.getPkValue(validatorData.getBillObj()));
		DynamicObjectCollection objs = QueryServiceHelper.query("src_detail", "id,arrivedate",
				new QFilter[] { qfilter });
		for (DynamicObject obj : objs) {
			Date arriveDate = obj.getDate("arrivedate");
			if (Objects.isNull(arriveDate)) {
				continue;
			}

			// Formats now as yyyy-MM-dd and parses it back, which drops the time so the comparison
			// is against today's midnight. A delivery date of today then passes and yesterday's
			// fails, whatever the current hour.
			Date now = DateUtil.string2date(DateUtil.date2str(new Date(), "yyyy-MM-dd"), "yyyy-MM-dd");
			if (arriveDate.before(now)) {
				validatorData.setMessage(ResManager.loadKDString("申请信息的交货日期应大于当前日期，请修改后再提交。", "SrcApplySubmitValidator_1", "scm-src-opplugin"));
				validatorData.setSucced(false);
			}
		}
	}
}
