/*
 * Allows an operation on a sourcing project only if a sou_notice record exists with matching
 * source bill type, source bill id and biz type. The bill type comes from the context's business
 * object, the bill id is the current bill's primary key, and the biz type must be in the set built
 * below. If no such record exists, the validation fails with a localized message.
 */
package kd.scm.src.opplugin.validator;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

public class SrcProjectNoticeValidator implements ISrcValidator {

	@Override
	public void validate(SrcValidatorData context) {
		Set<String> biztypeSet = new HashSet<String>(Collections.singletonList("C"));
		QFilter qfilter = new QFilter("srcbilltype", "=", context.getBizObject());
		qfilter.and("srcbillid", "=", SrmCommonUtil.getPkValue(context.getBillObj()));
		qfilter.and("biztype", "in", biztypeSet);
		boolean isPushed = QueryServiceHelper.exists("sou_notice", qfilter.toArray());
		if (!isPushed) {
			context.setSucced(false);
			context.setMessage(
					ResManager.loadKDString("该寻源项目未发布公告，不允许进行此操作。", "SrcProjectNoticeValidator_0", "scm-src-opplugin"));
		}
	}

}
