/*
 * Guards the bizopen operation on bills whose opentype is "2". It blocks the business-bid opening
 * unless the stored src_bidassess record with the bill's id has both an open status other than
 * NOOPEN and an audited bill status. Both status fields are read by query rather than from the
 * in-memory bill, and each failing condition is reported with its own message.
 */
package kd.scm.src.opplugin.validator;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.BidOpenStatusEnums;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

public class SrcBizOpenSequenceValidator implements ISrcValidator{
	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData context){
		String operateKey =context.getOperation();
		// Any other operation, or a null one, passes without checks.
		if (!Objects.isNull(operateKey)&&"bizopen".equals(operateKey)) {
			if(!"2".equals(context.getBillObj().getString("opentype"))) {
				return;
			}

			// Reads the persisted state by primary key, so unsaved edits on the bill do not affect
			// the result.
			DynamicObject billObj= QueryServiceHelper.queryOne("src_bidassess","billstatus,openstatus", 
					 new QFilter[] { new QFilter("id", "=", SrmCommonUtil.getPkValue(context.getBillObj())) });
			if(BidOpenStatusEnums.NOOPEN.getValue().equals(billObj.getString("openstatus"))) {
				getUnSuccedResult(context,
						String.format(ResManager.loadKDString("该项目为先开技术标后开商务标，且当前未开技术标，不允许开商务标。","SrcBizOpenSequenceValidator_0",
								"scm-src-opplugin")));
				}
			// This is not an else branch: both checks run, so a record that is unopened and
			// unaudited triggers both calls.
			if(!BillStatusEnum.AUDIT.getVal().equals(billObj.getString("billstatus"))) {
				getUnSuccedResult(context,
						String.format(ResManager.loadKDString("该项目为先开技术标后开商务标，且当前开技术标未审核，不允许开商务标。",
								"SrcBizOpenSequenceValidator_1",
								"scm-src-opplugin")));
			}
		}
	}
}
