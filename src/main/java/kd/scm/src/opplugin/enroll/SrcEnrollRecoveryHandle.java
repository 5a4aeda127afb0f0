/*
 * When auto-publishing an enrollment did not succeed, deletes this supplier's enrollment,
 * invitation, bid-opening, payment, tender and quote records for the project in one transaction.
 */
package kd.scm.src.opplugin.enroll;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.pds.common.enroll.IPdsEnrollHandler;
import kd.scm.pds.common.enroll.PdsEnrollContext;

/**
 * 自动推荐入围未成功时，对供应商报名记录、邀请、开标、保证金及投标报价信息的回滚处理
 */
public class SrcEnrollRecoveryHandle implements IPdsEnrollHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(PdsEnrollContext context) {
		// Runs only for an auto-publish attempt that failed; successful or manual enrollments keep
		// their records.
		if (!context.isAutoPublish() || context.isSucced()) {
			return;
		}
		try (TXHandle h = TX.required()) {
			try {
				recoveryHandle(context);
			} catch (Exception e) {
				h.markRollback();
				logErrorMessage(context, e, null);
			}
		}
	}

	/**
	 * 删除当前项目下该供应商的报名相关记录
	 * 
	 * @param args
	 */
	protected void recoveryHandle(PdsEnrollContext args) {
		QFilter billFilter = new QFilter("billid", "=", args.getProjectId());
		billFilter.and("supplier.id", "=", args.getSupplierId());

		DeleteServiceHelper.delete("src_enrollsupplier", billFilter.toArray());
		DeleteServiceHelper.delete("src_supplierinvite", billFilter.toArray());
		DeleteServiceHelper.delete("src_bidopensupplier", billFilter.toArray());
		// These three entities link to the project through a project field; the first three link
		// through billid.
		QFilter projectfilter = new QFilter("project", "=", args.getProjectId());
		projectfilter.and("supplier.id", "=", args.getSupplierId());

		DeleteServiceHelper.delete("src_payment", projectfilter.toArray());
		DeleteServiceHelper.delete("tnd_tenderbill", projectfilter.toArray());
		DeleteServiceHelper.delete("tnd_quotebill", projectfilter.toArray());
	}
}
