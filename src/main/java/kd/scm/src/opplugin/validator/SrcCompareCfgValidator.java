/*
 * Checks that a compare configuration names the schemes it needs. The configuration is exempt when
 * its win rule number is C010906, its ruleassess is "4", or its source type is one of the two
 * sole-negotiation types. Without per-package schemes, one scheme must be set. With them, every
 * package of the project in src_packagef7 needs an entry row with a non-null scheme id, and the
 * missing package names are reported together.
 */
package kd.scm.src.opplugin.validator;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * @menu 比价单据中，当比价方案分标段时，比价方案标段分录均不能为空,且集中比价方案未启用比价规则时，比价方案必填
 */
public class SrcCompareCfgValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
    	
    	// Reloads the stored configuration by the bill's key, so the checks see saved values
    	// rather than unsaved edits.
    	DynamicObject cfgObj = BusinessDataServiceHelper.loadSingle(context.getBillObj().getPkValue(), "src_compare_config");
    	if("C010906".equals(cfgObj.getString("winrule.number")) ){
    		return;
    	}
    	if("4".equals(cfgObj.getString("ruleassess")) ){
    		return;
    	}
    	DynamicObject sourcetype = cfgObj.getDynamicObject("sourcetype");    	
    	// A missing source type leaves an empty number, which matches neither exempt type, so
    	// checking continues.
    	String sourcetypeNum = "";
    	if(sourcetype != null){
    		sourcetypeNum = sourcetype.getString("number");
    	}
    	Set<String> sourceTypeSet = PdsCommonUtils.buildSet(
				new String[] { SourceTypeEnums.NEGOTIATE_SOLE.getValue(), SourceTypeEnums.NEGOTIATE_SOLE2.getValue() });
		if (sourceTypeSet.contains(sourcetypeNum)) {
			return;
		}
		
        // Without per-package schemes only a single scheme is required, and this failure says so.
        if(!cfgObj.getBoolean("ispkgscheme")){
        	if(cfgObj.getDynamicObject("scheme")==null){
        		context.setSucced(false);
        		context.setMessage(ResManager.loadKDString("比价方案不能为空。", "SrcCompareCfgValidator_1", "scm-src-opplugin"));
        	}
        	return;
        }
        
	    // 标段处理
        Map<String,String> pkgSchemeMap = new HashMap<>();
        DynamicObjectCollection rows = cfgObj.getDynamicObjectCollection("entryentity");
        for(DynamicObject row : rows) {
        	pkgSchemeMap.put(row.getString("package.id"), row.getString("pkgscheme.id")  );
        }
        
        // The project's own package list drives the check, so entry rows for packages outside it
        // are ignored.
        DynamicObjectCollection pkgRows = QueryServiceHelper.query("src_packagef7", "id,packagename",new QFilter[] { new QFilter("project","=", Long.parseLong(context.getBillObj().getPkValue().toString())) });
        StringBuilder sb = new StringBuilder();
        for(DynamicObject pkgRow : pkgRows) {
        	if(pkgSchemeMap.get(pkgRow.getString("id")) == null ) {
        		// Joins names with ';', so packages A and C without schemes give "A;C".
        		if(sb.length()>0) {
        			sb=sb.append(';').append(pkgRow.getString("packagename"));
        			continue;
        		}
        		sb=sb.append(pkgRow.getString("packagename"));
        	}
        }
        if(sb!=null && sb.length()>0) {
        	
    		getUnSuccedResult(context,
					new StringBuilder(String.format(
							ResManager.loadKDString("这些标段未设置比价方案： %1$s。", 
									"SrcCompareCfgValidator_0", "scm-src-opplugin"),sb))
							.append("\n").toString());
			
		}

    }

}
