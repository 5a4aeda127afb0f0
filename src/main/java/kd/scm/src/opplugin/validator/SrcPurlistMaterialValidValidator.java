/*
 * Rejects a bill when it has no subject entries or when any entry references a material that is
 * disabled or whose status differs from the audited value. getOnPreparePropertys lists the entry
 * and both material fields. validate reads only one material field, chosen by the bill's entity
 * name. All failing rows are joined into one newline-separated message and passed to
 * getUnSuccedResult.
 */
package kd.scm.src.opplugin.validator;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 物料停用或未审核
 */
public class SrcPurlistMaterialValidValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;


    /**
     * Both material fields are listed because validate reads material1 for src_demand and
     * src_preproject bills and material for every other bill.
     */
    public Set<String> getOnPreparePropertys() {
        Set<String> propertys = new HashSet<>(8);
        propertys.add("entryentity");
        propertys.add("entryentity.material");
        propertys.add("entryentity.material1");
        return propertys;
    }

    @Override
    public void validate( SrcValidatorData context) {
        DynamicObjectCollection rows = null;
        String entityName = context.getBillObj().getDataEntityType().getName();
        if("src_preproject".equals(entityName)){
            // A pre-project bill takes its entries from its src_demand_comp component; if there is
            // no component, rows stays null and the empty check below rejects the bill.
            DynamicObject compObj = TemplateUtil.getCompData(context.getBillObj(), "src_demand_comp");
            if(null != compObj){
                rows = compObj.getDynamicObjectCollection("entryentity");
            }
        }else{
            rows = context.getBillObj().getDynamicObjectCollection("entryentity");
        }
        // Null and empty entries are both rejected, and validation stops so the loop never runs on
        // a missing collection.
        if (null == rows || rows.size() == 0) {
            getUnSuccedResult(context, ResManager.loadKDString("标的分录为空，不允许提交。",
                "SrcPurlistMaterialValidValidator_2", "scm-src-opplugin", new Object[0]));
            return;
        }

        StringJoiner sj = new StringJoiner("\n");
        int i = 1;
        String fieldName = "material";
        if("src_demand".equals(entityName) || "src_preproject".equals(entityName)){
            fieldName = "material1";
        }
        // The isdiscarded property is looked up once, on the first row's type; the empty check
        // above guarantees that this row exists.
        boolean isdiscardedField = null != rows.get(0).getDataEntityType().getProperties().get("isdiscarded");
        for (DynamicObject row : rows) {
            if(isdiscardedField && row.getBoolean("isdiscarded")){
                ++i;
                continue;
            }
            DynamicObject materialObj = row.getDynamicObject(fieldName);

            // A row with no material is not flagged; otherwise enable false or a status other than
            // BillStatusEnum.AUDIT's value fails it, e.g. an enabled but unaudited material on row
            // 3 yields a row-3 message.
            if (null != materialObj
                && (!materialObj.getBoolean("enable") || !BillStatusEnum.AUDIT.getVal()
                .equals(materialObj.getString("status")))) {
                sj.add(
                    MessageFormat.format(ResManager
                        .loadKDString("第{0}行, {1}已被禁用或未审核，不允许提交。",
                            "SrcPurlistMaterialValidValidator_1", "scm-src-opplugin", new Object[0]), i,
                        materialObj.getString("name")));
            }
            // The row number counts every row, skipped discarded ones too, so it is the grid row.
            ++i;
        }
        if(StringUtils.isNotBlank(sj.toString())){
            getUnSuccedResult(context, sj.toString());
        }
    }
}
