/*
 * Rejects a single-source bill on which more than one supplier is picked where only one is
 * allowed. validate first reads the bill's source type and source flow base objects and does
 * nothing if both are absent. For the item-supplier bill it counts suppliers on each item row; for
 * other bills it groups the supplier entry rows by package and counts each group. Each case over
 * the limit adds one localized line to a shared message, and a non-empty message marks the
 * validator data as failed.
 */
package kd.scm.src.opplugin.validator;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * <p>
 * 单一来源-唯一供应商保存、提交校验
 * </p>
 */
public class SrcSupplierUniqueValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    /**
     * Lists the entry fields and sub-fields that validate reads, so they are loaded beforehand;
     * supname and package feed the grouping in the non-item branch.
     */
    public Set<String> getOnPreparePropertys() {
        Set<String> propertys = new HashSet<>(8);
        propertys.add("entryentity");
        propertys.add("entryentity.supplier");
        propertys.add("entrysupplier");
        propertys.add("entrysupplier.supname");
        propertys.add("entrysupplier.package");
        return propertys;
    }

    /**
     * 调用校验方法
     */
    @Override
    public void validate(SrcValidatorData validatorData) {
        DynamicObject sourceTypeObj = ExtFilterUtils.getBaseObjFromBillObj(validatorData.getBillObj(), ExtFilterUtils.getSourceTypeField(validatorData.getBillObj()));
        DynamicObject sourceFlowObj = ExtFilterUtils.getBaseObjFromBillObj(validatorData.getBillObj(), ExtFilterUtils.getSourceFlowField(validatorData.getBillObj()));
        // With neither a source type nor a source flow on the bill, no check runs and the data
        // stays untouched.
        if(null == sourceTypeObj && null == sourceFlowObj) {
            return;
        }
        String entityName = validatorData.getBillObj().getDataEntityType().getName();
        // Defaults to "1". Apply and demand bills read it from srctype2, and every other bill
        // reads it from projectf7; only the package branch below uses it.
        String manageType = "1";
        if(entityName.equals("src_apply") || entityName.equals("src_demand")){
            manageType = validatorData.getBillObj().getString("srctype2.managetype");
        }else{
            manageType = validatorData.getBillObj().getString("projectf7.managetype");
        }
        StringBuilder sb = new StringBuilder();
        //物资清单的报名供应商分录的供应商字段
        if ("src_itemsupplier".equals(entityName)) {
            DynamicObjectCollection supplierRows = validatorData.getBillObj().getDynamicObjectCollection("entryentity");
            if (supplierRows.size() == 0) {
                return;
            }
            for (DynamicObject row : supplierRows) {
                DynamicObjectCollection rows = row.getDynamicObjectCollection("supplier");
                // A null supplier collection counts as 0. A row holding two suppliers gives a
                // count of 2 and a message naming that item.
                long count = null == rows ? 0 : rows.size();
                if (count > 1) {
                    sb.append(String.format(ResManager.loadKDString("寻源方式为单一来源时，标的(%1$s)仅允许选择1家供应商。当前供应商数为(%2$s)，请修改后再提交。",
                            "SrcSupplierUniqueValidator_3", "scm-src-opplugin"), row.getString("purlist.materialnane"), count));
                    sb.append("\n");
                }
            }
        } else {
            //报名时供应商，按标段
            DynamicObjectCollection supplierRows = validatorData.getBillObj().getDynamicObjectCollection("entrysupplier");
            // An empty supplier entry returns early, so the bill passes.
            if (supplierRows.size() == 0){
                return;
            }
            Map<String, List<DynamicObject>> supplierMap = null;
            // Rows with a blank supname are dropped before grouping and never count. Type "2"
            // groups by package name, which is the key shown in its message; other types group by
            // the package id as text.
            if("2".equals(manageType)) {
                supplierMap = supplierRows.stream().filter(e-> !StringUtils.isBlank(e.getString("supname")))
                        .collect(Collectors.groupingBy(e -> e.getString("package.packagename")));
            }else{
                supplierMap = supplierRows.stream().filter(e-> !StringUtils.isBlank(e.getString("supname")))
                        .collect(Collectors.groupingBy(e -> String.valueOf(e.getLong("package.id"))));
            }

            for(Map.Entry<String, List<DynamicObject>> entry : supplierMap.entrySet()){
                long count = entry.getValue().size();
                if(count > 1){
                    if("2".equals(manageType)) {
                        sb.append(String.format(ResManager.loadKDString("寻源方式为单一来源时，标段(%1$s)仅允许选择1家供应商。当前供应商数为(%2$s)，请修改后再提交。",
                            "SrcSupplierUniqueValidator_4", "scm-src-opplugin"), entry.getKey(), count));
                    } else{
                        // This message omits the package, so several over-limit groups produce
                        // identical lines.
                        sb.append(String.format(ResManager.loadKDString("寻源方式为单一来源时，仅允许选择1家供应商。当前供应商数为(%1$s)，请修改后再提交。",
                                "SrcSupplierUniqueValidator_5", "scm-src-opplugin"), count));
                    }
                    sb.append("\n");
                }
            }
        }
        // Failure is set only when at least one line was appended; lines are separated by
        // newlines.
        if (sb.length()> 0){
            validatorData.setMessage(sb.toString());
            validatorData.setSucced(false);
        }
    }
}
