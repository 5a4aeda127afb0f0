/*
 * Blocks submission of a supplier selection while any invited supplier has no account, using the
 * shared message builder from SrcSupplierAccountValidator. Quick-purchase projects are exempt;
 * this is decided from the parent project loaded through parentid. From the entry rows, it keeps
 * suppliers that are invited and not purchasing agents. SupplierUtil then returns those that lack
 * an account.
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
 * 寻源项目选择供应商提交时，校验邀请供应商是否已开通账号，存在未开通的会提示：以下供应商无账号，请联系管理员维护供应商账号后再提交：xxx
 * 提示信息:@SrcSupplierAccountValidator
 */
public class SrcSelectSupplierAccountValidator extends SrcSupplierAccountValidator {

    private static final long serialVersionUID = 1L;

    /**
     * The entry fields read below must be preloaded, as must parentid, which names the project.
     */
    public Set<String> getOnPreparePropertys() {
        Set<String> propertys = new HashSet<>(8);
        propertys.add("parentid");
        propertys.add("entrysupplier");
        propertys.add("entrysupplier.supplier");
        propertys.add("entrysupplier.supname");
        propertys.add("entrysupplier.ispuragent");
        propertys.add("entrysupplier.isinvite");
        propertys.add("entrysupplier.supplieruser");
        return propertys;
    }

    @Override
    public void validate(SrcValidatorData validatorData) {
        StringBuilder sb = new StringBuilder();

        // 快速采购项目不校验供应商账号
        String parentId = validatorData.getBillObj().getString("parentid");
        // parentid must hold the parent project's numeric id, since it is turned into a Long for
        // the lookup.
        QFilter filter = new QFilter("id", "=", Long.valueOf(parentId));
        DynamicObject projectObj = BusinessDataServiceHelper.loadSingle("src_project", "id,sourceclass", filter.toArray());
        if (SrcProjectUtil.isQuickPur(projectObj)) {
            return;
        }

        DynamicObjectCollection supplierRows = validatorData.getBillObj().getDynamicObjectCollection("entrysupplier");
        if (supplierRows.size() == 0) {
            return;
        }

        // Keying by supplier id means a supplier on several rows is checked and listed only once.
        Map<Long, DynamicObject> supplierIdMap = new HashMap<>(8);

        for (DynamicObject supRow : supplierRows) {
            boolean ispuragent = supRow.getBoolean("ispuragent");
            // Rows that are purchasing agents, not invited, or without a supplier are left out of
            // the check.
            if (ispuragent) {
                continue;
            }
            boolean isinvite = supRow.getBoolean("isinvite");
            if (!isinvite) {
                continue;
            }

            DynamicObject supplier = supRow.getDynamicObject("supplier");
            if (null == supplier) {
                continue;
            }
            supplierIdMap.put(supplier.getLong("id"), supplier);
        }

        // The account lookup is skipped when no row qualified, so the bill passes.
        if (supplierIdMap.size() > 0) {
            Map<Long, DynamicObject> bizpartnerIDSupMap = SupplierUtil.getNoAccountSupplier(supplierIdMap);
            sb.append(this.getUnAccountMsg(bizpartnerIDSupMap));
        }

        // The message is empty unless at least one supplier lacks an account, so an empty builder
        // means success.
        if (sb.length() > 0) {
            validatorData.setMessage(sb.toString());
            validatorData.setSucced(false);
        }
    }
}
