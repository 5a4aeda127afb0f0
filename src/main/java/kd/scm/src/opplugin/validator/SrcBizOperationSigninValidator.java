/*
 * Blocks an operation until every sign-in task for the bill's business roles has been signed. The
 * roles come from PdsCommonUtils based on the bill's entity name. The src_memberclarify rows for
 * this project that need sign-in and belong to those roles are counted, and the operation fails
 * with total, signed and unsigned counts when any row is unsigned. A zero key, an empty role set
 * or no matching tasks all let the operation pass.
 */
package kd.scm.src.opplugin.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * @menu 操作时业务参与方必须全部签到
 */
public class SrcBizOperationSigninValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;
    
	@Override
	public void validate(SrcValidatorData validatorData) {
		// A zero primary key matches no project, so the check is skipped.
		long projectId = Long.parseLong(validatorData.getBillObj().getPkValue().toString());
		if(projectId == 0) {
			return;
		}
        Set<Long> roleIdSet = PdsCommonUtils.getBizRoleIdSetByEntityName(validatorData.getBillObj().getDataEntityType().getName());
        if(null == roleIdSet || roleIdSet.size()==0) {
        	return;
        }
        
        QFilter signfilter = new QFilter("project","=", projectId);
        signfilter.and("needsignin", "=", true);
        signfilter.and("bizrole", "in", roleIdSet);
        DynamicObjectCollection rows = QueryServiceHelper.query("src_memberclarify", "id,issignin", signfilter.toArray());
        if(rows.size()==0) {
        	return;
        }
        
        // Example: 5 tasks with 3 signed put 5, 3 and 2 into the message; the trailing "\n"
        // argument has no placeholder, so String.format leaves it out of the text.
        int signNum = (int)rows.stream().filter(e->e.getBoolean("issignin")).count();
        if(signNum==rows.size()) {
        	return;
        }
        StringBuilder message = new StringBuilder();
        message.append(String.format(ResManager.loadKDString("当前项目需求签到任务数(%1$s),已签到任务数(%2$s),未签到任务数(%3$s)，请先签到后再进行此操作。", "SrcBizOperationSigninValidator_0", "scm-src-opplugin"), 
        		rows.size(),signNum,(rows.size()-signNum),"\n"));
        
        if (!StringUtils.isBlank(message.toString())) {
            validatorData.setSucced(false);
            validatorData.setMessage(message.toString());
        }
	}

}
