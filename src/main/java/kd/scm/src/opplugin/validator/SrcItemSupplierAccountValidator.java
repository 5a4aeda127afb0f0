/*
 * Checks, for a project that is not a quick purchase, the accounts of the suppliers attached to
 * the item supplier entries, reusing the message building of the parent
 * SrcSupplierAccountValidator. It loads the project, collects the distinct suppliers from every
 * row's supplier multi-select and passes them to SupplierUtil.getNoAccountSupplier. Any non-empty
 * message from getUnAccountMsg fails the bill.
 */
package kd.scm.src.opplugin.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.util.SupplierUtil;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.util.SrcProjectUtil;

/**
 * 标的供应商的账号启用校验，继承主账号启用校验
 *
 */
public class SrcItemSupplierAccountValidator extends SrcSupplierAccountValidator {

    private static final long serialVersionUID = 1L;

    /**
     * Lists the fields validate reads so they are loaded first: the project link, the entry, and
     * each row's supplier multi-select.
     */
    public Set<String> getOnPreparePropertys() {
        Set<String> propertys = new HashSet<>(8);
        propertys.add("parentid");
        propertys.add("entryentity");
        propertys.add("entryentity.supplier");
        return propertys;
    }

    @Override
    public void validate(SrcValidatorData validatorData) {
        StringBuilder sb = new StringBuilder();
        // 项目id
        String parentId = validatorData.getBillObj().getString("parentid");
        // parentid holds the project id as text and must parse as a long.
        QFilter filter = new QFilter("id", "=", Long.valueOf(parentId));
        DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(
                "src_project",
                "id,sourceclass", filter.toArray());
        if (SrcProjectUtil.isQuickPur(projectObj)) {
            //快速采购项目不做该校验
            return;
        }
        DynamicObjectCollection itemSupRows = validatorData.getBillObj().getDynamicObjectCollection("entryentity");
        if (itemSupRows.size() == 0) {
            return;
        }
        Map<Long, DynamicObject> supplierIdMap = new HashMap<>(8);
        //物料分录
        for (DynamicObject itemCol : itemSupRows) {
            // 供应商Col
            DynamicObjectCollection supplierRows = itemCol.getDynamicObjectCollection("supplier");
            //供应商分录
            for (DynamicObject supRow : supplierRows) {
                // 供应商基础资料
                DynamicObject supplier = supRow.getDynamicObject("fbasedataid");
                // Empty selections in the multi-select are skipped.
                if (null == supplier) {
                    continue;
                }
                // Keying by supplier id removes repeats, so a supplier chosen on several items is
                // checked once.
                supplierIdMap.put(supplier.getLong("id"), supplier);
            }
        }
        if (supplierIdMap.size() > 0) {
            Map<Long, DynamicObject> bizpartnerIDSupMap = SupplierUtil.getNoAccountSupplier(supplierIdMap);
            sb.append(getUnAccountMsg(bizpartnerIDSupMap));
        }

        if (sb.length() > 0) {
            validatorData.setMessage(sb.toString());
            validatorData.setSucced(false);
        }
    }
}
