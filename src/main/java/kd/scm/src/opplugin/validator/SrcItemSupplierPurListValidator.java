/*
 * Checks that the purchase list items on the item supplier entries match the project's quotation
 * items, leaving out ended items, after dropping entry rows that have no item. Dropped rows are
 * removed from the bill in memory. The bill is saved only when rows were dropped and the sets
 * match.
 */
package kd.scm.src.opplugin.validator;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsPurlistUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 标的供应商分录的标的与采购清单一致性校验
 */
public class SrcItemSupplierPurListValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    /**
     * 执行校验
     *
     * @param context 数据
     */
    @Override
    public void validate(SrcValidatorData context) {
        // The result starts as success, so an empty bill or an empty entry passes.
        context.setSucced(true);
        if (null == context.getBillObj()) {
            return;
        }
        DynamicObjectCollection rows = context.getBillObj().getDynamicObjectCollection("entryentity");
        if (rows == null || rows.size() == 0) {
            return;
        }
        boolean isChanged = false;
        Iterator<DynamicObject> ite = rows.iterator();
        while (ite.hasNext()) {
            DynamicObject row = ite.next();
            // A row whose purlist id is 0 has no item. It is removed through the iterator so the
            // loop can go on, and the change is remembered for saving.
            if (row.getLong("purlist.id") == 0L) {
                ite.remove();
                isChanged = true;
            }
        }
        List<Long> supPurListIds = rows.stream().map(row -> row.getLong("purlist.id")).distinct().collect(Collectors.toList());
        // Ended items of the project are left out of the reference query, so entries need not list
        // them.
        Set<Long> purListEndIds = PdsPurlistUtils.getPurilstEndIds(Long.parseLong(context.getBillObj().getString("parentid")));
        QFilter filter = new QFilter(
                "project",
                "=",
                Long.valueOf(context.getBillObj().getString("parentid")));
        filter.and("purlist.id", "not in", purListEndIds);
        filter.and("isbizitem", "=", "0");
        //分录里的标的是否与报价单标的一致
        DynamicObjectCollection cols = QueryServiceHelper.query("src_purlistf7", "purlist", filter.toArray());
        List<Long> purListIds = cols.stream().map(col -> col.getLong("purlist")).distinct().collect(Collectors.toList());
        // Duplicate ids are removed on both sides with distinct before the comparison.
        if (!PdsCommonUtils.isEqualCollection(supPurListIds, purListIds)) {
            getUnSuccedResult(context, ResManager.loadKDString("标的供应商标的与采购清单不一致，请先保存。", "SrcItemSupplierPurListValidator_0", "scm-src-opplugin"));
            return;
        }
        // Saving after the comparison keeps the dropped rows of a failed bill unsaved.
        if (isChanged) {
            PdsCommonUtils.saveDynamicObjects(context.getBillObj());
        }
        return;
    }
}
