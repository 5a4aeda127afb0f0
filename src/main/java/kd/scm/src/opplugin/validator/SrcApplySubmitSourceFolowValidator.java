/*
 * Checks the fields that project-type sourcing applications need before being pushed on to project
 * start after approval. Non-project bills (isproject "0") pass untouched. Otherwise a missing
 * sourcing process and any entry row without a purchasing org each add a message, and both are
 * joined into one failure so every problem is shown at once.
 */
package kd.scm.src.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 
 * @Description：寻源申请审核，推项目启动， 校验寻源流程
 */

public class SrcApplySubmitSourceFolowValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	/**
	 * Names the bill fields that must be loaded before validate runs; the entry org is read
	 * through entryentity.entryorg.id.
	 */
	public Set<String> getOnPreparePropertys() {
		Set<String> propertys = new HashSet<>(8);
		propertys.add("isproject");
		propertys.add("sourcetype2");
		propertys.add("srctype2");
		propertys.add("entryentity");
		propertys.add("entryentity.entryorg");
		return propertys;
	}
	
	@Override
	public void validate(SrcValidatorData validatorData) {
		StringBuilder verifyMessage=new StringBuilder();
		//非项目申请
		if("0".equals(validatorData.getBillObj().getString("isproject"))) {
			return;
		}
		//寻源流程
		if(null==validatorData.getBillObj().get("srctype2")) {
			verifyMessage.append(ResManager.loadKDString("该寻源申请审核后将下推项目启动，寻源流程不允许为空。","SrcApplySubmitSourceFolowValidator_0", "scm-src-opplugin"));
		}
		DynamicObjectCollection rows = validatorData.getBillObj().getDynamicObjectCollection("entryentity");
		// An id of 0 marks an entry row with no org set; one such row is enough to add the
		// message.
		if (rows.stream().anyMatch(e -> e.getLong("entryorg.id")==0)) {
			verifyMessage.append(ResManager.loadKDString("该寻源申请审核后将下推项目启动，申请信息的采购组织不允许为空。","SrcApplySubmitSourceFolowValidator_1", "scm-src-opplugin"));
		}
		if(verifyMessage.length()>0) {
			validatorData.setMessage(verifyMessage.toString());
			validatorData.setSucced(false);
		}
	}
}
