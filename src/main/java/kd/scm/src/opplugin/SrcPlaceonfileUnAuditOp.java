/*
 * Reverses an archiving bill's audit. Before the transaction, each valid bill is set back to the
 * processing business status and flagged as not archived. After the transaction, each bill's
 * primary key is passed to SrcBidOpenFacade.setProjectOpenStatus, as the audit operation does.
 */
package kd.scm.src.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.ProcessStatusEnums;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;

public class SrcPlaceonfileUnAuditOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs args) {
		super.onPreparePropertys(args);
		List<String> fields = args.getFieldKeys();
		fields.add("filescheme");
		fields.add("bizstatus");
		fields.add("billdate");
		fields.add("bizstatus");
		// isarchived must be among the loaded fields because the before-transaction step writes
		// it.
		fields.add("isarchived");
	}
	
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
		super.beforeExecuteOperationTransaction(args);

		// 处理当前项目
		List<ExtendedDataEntity> dataEntitys = args.getValidExtDataEntities();
		for(ExtendedDataEntity extDataEntity : dataEntitys) {
			// Only entities that passed validation are changed, and they are changed on the data
			// entities before the transaction executes.
			DynamicObject billObj = extDataEntity.getDataEntity();	
			// 1.业务状态修改为进行中
			billObj.set("bizstatus", ProcessStatusEnums.PROCESSING.getValue());
			// 2.是否已归档
			billObj.set("isarchived", false);
		}
		
	}
	
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs args) {
		DynamicObject[] billObjs = args.getDataEntities();
		for (DynamicObject billObj : billObjs) {
			SrcBidOpenFacade.setProjectOpenStatus(SrmCommonUtil.getPkValue(billObj));
		}
	}
}
