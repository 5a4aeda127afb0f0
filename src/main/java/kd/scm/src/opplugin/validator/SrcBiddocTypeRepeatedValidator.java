/*
 * Rejects a bill whose entry rows repeat the same bid document type plus file class. When the
 * project's managetype is "2", the repeat only counts within the same package. verifyUnique walks
 * the entryentity rows and asks getKey for a composite key for each row. It collects every key
 * seen more than once. A single failure message then lists all repeated keys, worded either per
 * package or project-wide.
 */
package kd.scm.src.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pds.common.enums.BidDocTypeEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

public class SrcBiddocTypeRepeatedValidator implements ISrcValidator{

	private static final long serialVersionUID = 1L;

    /**
     * Names the entry fields to load before validate runs.
     */
    public Set<String> getOnPreparePropertys() {
        Set<String> propertys = new HashSet<>(8);
        propertys.add("entryentity.package");
        propertys.add("entryentity.fileclass");
        return propertys;
    }
    
    @Override
    public void validate(SrcValidatorData context){
        verifyUnique(context);
    }
    
    /**
     * 相同标段不能存在相同文件类型+文件分类
     */
    public void verifyUnique(SrcValidatorData context) {
        DynamicObjectCollection rows =context.getBillObj().getDynamicObjectCollection("entryentity");
        if(null == rows || rows.size() == 0){
            return;
        }
        //项目是否分标段
        boolean isByPackage = "2".equals(context.getBillObj().getString("projectf7.managetype"));

        // set holds every key seen so far, and add returns false on a second sighting, so
        // repeatSet keeps each duplicated key once however often it recurs; for example keys A, B,
        // A, A leave repeatSet as {A}.
        Set<String> set = new HashSet<>(rows.size());
        // 重复的文件类型set
        Set<String> repeatSet = new HashSet<>(rows.size());
        for(DynamicObject row :rows) {
            String fileTypeKey = getKey(row, isByPackage);
            // Rows without a packfiletype produce no key and take no part in the check.
            if(null == fileTypeKey) {
                continue;
            }
            if(!set.add(fileTypeKey)) {
                repeatSet.add(fileTypeKey);
            }
        }

        if( repeatSet.size()>0 ) {
            if(isByPackage) {
                context.setMessage(String.format(ResManager.loadKDString("同一标段不能存在相同文件类型+文件分类：%1$s", "SrcBiddocTypeRepeatedValidator_2", "scm-src-opplugin")
                        , repeatSet.toString()));
            }else {
                context.setMessage(String.format(ResManager.loadKDString("不能存在相同文件类型+文件分类：%1$s", "SrcBiddocTypeRepeatedValidator_3", "scm-src-opplugin")
                        , repeatSet.toString()));
            }
            context.setSucced(false);
        }
    }

    /**
     * 获取相同文件类型的key
     */
    public String getKey(DynamicObject row,boolean isByPackage) {
        if (StringUtils.isBlank(row.get("packfiletype"))) {
            return null;
        }
        // The stored type code is replaced by its enum name before joining, so the message shows
        // names rather than codes.
        String packfiletype = BidDocTypeEnums.getBidDocTypeName(row.getString("packfiletype"));

        // By package the key is package name, type name and file class joined with "_", e.g.
        // "P1_T_C"; otherwise it is just "T_C", which makes the same pair in two packages a
        // repeat.
        if(isByPackage) { 
            return PdsCommonUtils.buildString(row.get("package.packagename"),"_",packfiletype,"_",row.get("fileclass"));					
        }
        return PdsCommonUtils.buildString(packfiletype,"_",row.get("fileclass"));
    }
}
