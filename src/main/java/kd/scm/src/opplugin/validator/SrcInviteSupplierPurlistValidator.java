/*
 * Checks that the purchase list items linked on the supplier rows of a sourcing bill are exactly
 * the project's items on the general quotation list, and reports one message when the two sets
 * differ.
 */
package kd.scm.src.opplugin.validator;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 选择供应商中的标的与通用报价单中的标的关联校验
 *
 */
public class SrcInviteSupplierPurlistValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    /**
     * Declares the entry and its purlists field so they are loaded before validate reads them.
     */
    public Set<String> getOnPreparePropertys() {
        Set<String> propertySet = new HashSet<>(2);
        propertySet.add("entrysupplier");
        propertySet.add("entrysupplier.purlists");
        return propertySet;
    }

    /**
     * 执行校验
     *
     * @param context
     */
    @Override
    public void validate(SrcValidatorData context) {
        DynamicObjectCollection supRows = context.getBillObj().getDynamicObjectCollection("entrysupplier");
        if (supRows.size() == 0) {
            return;
        }

        //选择供应商中关联的标的
        Set<Long> selectIds = new HashSet<>(32);
        for (DynamicObject supRow : supRows) {
            Set<Long> selectIdSet = MultiBasedataUtils.getBasedataIdSet(supRow, "purlists");
            // A supplier row with no linked item ends the check with no error, so the comparison
            // only runs when every row links at least one item.
            if (null == selectIdSet || selectIdSet.size() == 0) {
                return;
            }
            selectIds.addAll(selectIdSet);
        }

        //获取通用报价单中的标的
        QFilter purlistFilter = new QFilter("project", "=", context.getBillObj().getLong("projectf7.id"));
        purlistFilter.and("billtype", "=", "1");
        purlistFilter.and("isbizitem", "=", "0");
        // Items of the project with billtype 1 and isbizitem 0 make up the reference set.
        DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7", "id", purlistFilter.toArray());

        //对比是否一致
        Set<Long> purlistIds = rows.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());

        // Equal size plus an intersection as large as the reference set means both sets hold the
        // same ids. Reference {1,2} against selected {1,2,3} fails on size, and {1,2} against
        // {1,3} fails because the intersection has size 1.
        if (purlistIds.size() != selectIds.size()
                || PdsCommonUtils.getIntersectSet(purlistIds, selectIds).size() != purlistIds.size()) {
            getUnSuccedResult(context,
                    ResManager.loadKDString("选择供应商关联的标的，与通用报价单的标的不一致，可能遗漏或无效，请重新选择或清空。", "SrcInviteSupplierPurlistValidator_0", "scm-src-opplugin"));
        }
    }
}
