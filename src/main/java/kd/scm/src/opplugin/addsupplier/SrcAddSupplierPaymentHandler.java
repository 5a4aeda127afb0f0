/*
 * Reads the primary key of the bill's project and hands only that id to
 * FeeManageUtils.createPaymentEntry; no other bill data is used.
 */
package kd.scm.src.opplugin.addsupplier;

import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.feemanage.FeeManageUtils;

/**
 * 补充供应商-生成项目费用分录
 */
public class SrcAddSupplierPaymentHandler implements ISrcAddSupplierHandler {
	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcAddSupplierContext context) {
		long projectId = SrmCommonUtil.getPkValue(context.getBillObj().getDynamicObject("project"));
		FeeManageUtils.createPaymentEntry(projectId);
	}
}
