/*
 * Stops a tender or a quote when every purchase-list row is flagged as discarded, and picks the
 * tender or the quote wording from pentitykey. Bills with any other entity key, and bills with no
 * rows, return before the check. A bill that still has an open row passes untouched.
 */
package kd.scm.src.opplugin.validator;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 投标、报价时判断采购清单的明细是否都已经弃标
 */
public class SrcPurlistDiscardValidator implements ISrcValidator{

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
    	 DynamicObject billObj = context.getBillObj();
    	 String pentitykey = billObj.getString("pentitykey");
    	 if (!(Objects.equals(pentitykey,"tnd_tenderbill") || Objects.equals(pentitykey,"tnd_quotebill"))) {return;}
     	 DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
     	 if(CollectionUtils.isEmpty(rows)) {return;}
     	
     	 // allMatch is true only if each row's isdiscarded flag is set, so a single row still open
     	 // lets the operation continue.
     	 Boolean flag = rows.stream().allMatch(e -> {
     		 if(e.getBoolean("isdiscarded")) {
     		    return true;
     		 }
         	 return false;
     	 });
     	 // The message and the failure flag are both written only in the all-discarded case.
     	 if(flag) {
     		 if(Objects.equals(pentitykey,"tnd_tenderbill")) {
     		 	context.setMessage(ResManager.loadKDString("该采购清单的所有标的均已弃标，不能允许投标。", "SrcPurlistDiscardValidator_0", "scm-src-opplugin"));
     	     } else{
     	    	 context.setMessage(ResManager.loadKDString("该采购清单的所有标的均已弃标，不能允许报价。", "SrcPurlistDiscardValidator_1", "scm-src-opplugin"));
     	     }
     		 context.setSucced(false);
     	 }   		 
    }

}
