/*
 * Blocks unapproval of a scorer task once business bid opening is marked on any opening row. The
 * check runs only when the bill's template has a src_compare node and src_bidopen_open data with
 * entry rows exists. In every other case it returns and leaves the result unchanged.
 */
package kd.scm.src.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.util.SrcBidCompTplUtil;

public class SrScorerTaskUnAuditValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData srcValidatorData) {
		// 是否有评标节点
		DynamicObject billObj = srcValidatorData.getBillObj();
		boolean hasNode = SrcBidCompTplUtil.hasNode(billObj, "src_compare");
		if (!hasNode) {
			return;
		}
		// 开标数据
		DynamicObject compObj = TemplateUtil.getCompData(billObj, "src_bidopen_open");
		if (compObj == null) {
			return;
		}
		// A null or empty collection lets the unapproval pass, as does a row set in which
		// isbizopen is false on every row.
		DynamicObjectCollection rows = compObj.getDynamicObjectCollection("entryentity");
		if (rows == null || rows.size() == 0) {
			return;
		}
		for (DynamicObject col : rows) {
			boolean isBizOpen = col.getBoolean("isbizopen");
			// 商务开标已完成，不可反审核
			if (isBizOpen) {
				// One opened row is enough to fail, with its reason; the remaining rows are not
				// checked.
				srcValidatorData.setSucced(false);
				srcValidatorData.setMessage(ResManager.loadKDString("商务开标已完成，不可反审核。", "SrScorerTaskUnAuditValidator_0", "scm-src-opplugin"));
				return;
			}
		}
	}
}
