/*
 * Stops submission when the bill is flagged isedited and the project still has src_purlistf7 rows
 * with isdiscarded and ispresent both "0". The message asks the user to run the combined
 * calculation first. validate only delegates to the protected verifyNeedCalc, so a subclass can
 * reuse or replace the check. Bills without the flag pass without any query.
 */
package kd.scm.src.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * @menu 判断报价单中是否存在未综合计算的数据，如果存在,给出提示：报价单标的信息修改后未进行综合计算，请点击【综合计算】后再提交
 */
public class SrcDecisionNeedCalcValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;
    
    /**
     * Only isedited has to be loaded; the project key is read from the bill's primary key.
     */
    public Set<String> getOnPreparePropertys(){
		Set<String> proSet = new HashSet<>(2);
		proSet.add("isedited");
		return proSet;
	}

	@Override
	public void validate(SrcValidatorData context) {
		verifyNeedCalc(context);
	}

	protected void verifyNeedCalc(SrcValidatorData context){
        boolean isNeedCalc = context.getBillObj().getBoolean("isedited");
        if(isNeedCalc){
        	 long projectId =SrmCommonUtil.getPkValue(context.getBillObj());
             QFilter qfilter = new QFilter("project", "=", projectId);
             qfilter.and("isdiscarded","=", "0");
             qfilter.and("ispresent","=", "0");
            // An existence query is enough, since a single matching row fails the check.
            if (QueryServiceHelper.exists("src_purlistf7", qfilter.toArray())) {
            	context.setMessage(ResManager.loadKDString("报价单标的信息修改后未进行综合计算，请点击“综合计算”后再提交。", "SrcDecisionNeedCalcValidator_0", "scm-src-opplugin"));
            	context.setSucced(false);
            }
        }	
	}
}
