/*
 * Checks each submitted bid-result entry bill against the winning suppliers held in its
 * src_decisionsum_sup component. Every supplier there must appear in the bill's entry rows, and
 * every total score must lie between -1000 and 100. Depending on the scheme's sumtype, no supplier
 * may repeat, whether counted by supplier, by package plus supplier, or by package, purchase list
 * and supplier. A missing supplier ends the checks for that bill, while the score and duplicate
 * checks can each add messages to the same bill. Rows without a supplier are ignored throughout.
 */
package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.pds.common.util.TemplateUtil;

/**
 * @Description 评标结果录入提交校验
 */
public class SrcBidAssessQuickSubmitValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("entryentity");
            // A null component means there is no supplier node to compare with, so the bill gets
            // no checks at all.
            DynamicObject supplierObj = TemplateUtil.getCompData(dataEntity, "src_decisionsum_sup");
            // 存在供应商节点，校验供应商评标结果
            if (Objects.isNull(supplierObj)) {
                continue;
            }
            DynamicObjectCollection supRows = supplierObj.getDynamicObjectCollection("entryentity");
            // 评标结果录入单据录入信息需包含所有的中标供应商
            Set<String> supSet = supRows.stream()
                    .filter(row -> Objects.nonNull(row.getDynamicObject("supplier")))
                    .map(row -> row.getDynamicObject("supplier").getPkValue().toString()).collect(Collectors.toSet());
            for (DynamicObject row : rows) {
                if (Objects.isNull(row.getDynamicObject("supplier"))) {
                    continue;
                }
                supSet.remove(row.getDynamicObject("supplier").getPkValue().toString());
            }
            if (!CollectionUtils.isEmpty(supSet)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("请录入全部中标供应商的评标结果。",
                        "SrcBidAssessQuickSubmitValidator_0",
                        "scm-src-opplugin", new Object[0]));
                // Skips the other checks of this bill only; the remaining bills are still checked.
                continue;
            }
            // i counts only rows that have a supplier, so with rows [A, blank, B] a bad score on B
            // is reported as row 2.
            int i = 1;
            for (DynamicObject row : rows) {
                if (Objects.isNull(row.getDynamicObject("supplier"))) {
                    continue;
                }
                // TEN times TEN is 100. A score fails when it is above 100 or below -1000, so both
                // bounds are inclusive, and each failing row adds its own message.
                if (BigDecimal.TEN.multiply(BigDecimal.TEN).compareTo(row.getBigDecimal("sumscore")) < 0
                        || new BigDecimal(-1000).compareTo(row.getBigDecimal("sumscore")) > 0) {
                    addErrorMessage(extendedDataEntity, String.format(
                            ResManager.loadKDString("第%1$s行必须-1000≤总得分≤100。", "SrcBidAssessQuickSubmitValidator_4",
                                    "scm-src-opplugin", new Object[0]), i));
                }
                i++;
            }
            Set<Object> set = null;
            // sumtype must not be null, because a switch on a null String throws
            // NullPointerException. Any value other than "1", "2" or "3" skips the duplicate
            // check.
            String sumtype = dataEntity.getString("scheme.sumtype");
            switch (sumtype) {
                case "1":
                    set = rows.stream()
                            .filter(row -> Objects.nonNull(row.getDynamicObject("supplier"))).map(
                                    row -> row.getDynamicObject("supplier").getPkValue())
                            .collect(Collectors.toSet());
                    // Compares against the count of rows with a supplier, so a blank row is no
                    // duplicate.
                    if (rows.stream().filter(row -> Objects.nonNull(row.getDynamicObject("supplier"))).count()
                            != set.size()) {
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("评标结果同一供应商重复录入。",
                                "SrcBidAssessQuickSubmitValidator_2",
                                "scm-src-opplugin", new Object[0]));
                    }
                    break;
                case "2":
                    // Keys join the package id and supplier id with "|", so the same supplier may
                    // appear once per package. Rows missing either value are left out of both the
                    // set and the count.
                    set = rows.stream()
                            .filter(row -> Objects.nonNull(row.getDynamicObject("package")))
                            .filter(row -> Objects.nonNull(row.getDynamicObject("supplier")))
                            .map(row -> row.getDynamicObject("package").getPkValue() + "|"
                                    + row.getDynamicObject("supplier").getPkValue())
                            .collect(Collectors.toSet());
                    if (rows.stream().filter(row -> Objects.nonNull(row.getDynamicObject("package")))
                            .filter(row -> Objects.nonNull(row.getDynamicObject("supplier"))).count() != set.size()) {
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("评标结果同一供应商重复录入。",
                                "SrcBidAssessQuickSubmitValidator_2",
                                "scm-src-opplugin", new Object[0]));
                    }
                    break;
                case "3":
                    // Keys add the purchase list id, allowing one row per supplier for each
                    // package and list pair. Example: package P, list L and supplier S entered
                    // twice give a count of 2 against a set size of 1, which raises the error.
                    set = rows.stream()
                            .filter(row -> Objects.nonNull(row.getDynamicObject("package")))
                            .filter(row -> Objects.nonNull(row.getDynamicObject("purlist")))
                            .filter(row -> Objects.nonNull(row.getDynamicObject("supplier")))
                            .map(row -> row.getDynamicObject("package").getPkValue() + "|"
                                    + row.getDynamicObject("purlist").getPkValue()
                                    + "|" + row.getDynamicObject("supplier").getPkValue())
                            .collect(Collectors.toSet());
                    if (rows.stream().filter(row -> Objects.nonNull(row.getDynamicObject("package")))
                            .filter(row -> Objects.nonNull(row.getDynamicObject("purlist")))
                            .filter(row -> Objects.nonNull(row.getDynamicObject("supplier"))).count() != set.size()) {
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("评标结果同一供应商重复录入。",
                                "SrcBidAssessQuickSubmitValidator_2",
                                "scm-src-opplugin", new Object[0]));
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
