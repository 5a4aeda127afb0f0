/*
 * Fails when none of the bill's template component keys is a quotation component. It takes the
 * keys from the template entries and the set of purchase-list component keys minus the item
 * component, then requires their intersection to be non-empty.
 */
package kd.scm.src.opplugin.validator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 校验采购清单里必须存在报价单组件。
 */
public class SrcPurlistValidator implements ISrcValidator {
	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData validatorData) {
		List<String> compKeyList = TemplateUtil.getCompKeyListByTplEntry(validatorData.getBillObj());
		Set<String> purlistCompKey = TemplateUtil.getPurListCompKeySet();
		// Without this removal, a template holding only the item component would pass.
		purlistCompKey.remove("src_purlist_item");// 代表标的物的组件编码，过滤掉。
		// 判断compKeyList中是否有含报价组件。
		boolean isIntersected = PdsCommonUtils.getIntersectSet(new HashSet<String>(compKeyList), purlistCompKey).size() > 0;
		if (!isIntersected) {
			// 不相交
			validatorData.setSucced(false);
			validatorData.setMessage(ResManager.loadKDString("当前采购清单没有包含报价单组件，请重新选择。",
					"SrcPurlistValidator_0", "scm-src-opplugin"));
		}
	}
}
