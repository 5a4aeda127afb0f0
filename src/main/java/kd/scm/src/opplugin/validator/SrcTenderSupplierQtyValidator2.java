/*
 * Blocks the opening of qualification, technical, business or overall bids, and submission, when
 * too few suppliers have validly tendered against the project's minimum invited supplier count
 * (biderqty). validate resolves the project and loads either enrolled suppliers (for
 * supplier-type-1 qualification audits) or valid bid-open supplier rows. It then picks a check by
 * management type: per package, per selected package, or a count of distinct suppliers for the
 * whole project. The helpers only append text to a shared StringBuilder, and validate turns a
 * non-empty builder into a failed result with that message. Confirm-price projects and projects
 * without a positive minimum skip the count check.
 */
package kd.scm.src.opplugin.validator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SupplierUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.util.SrcAptitudeUtils;

/**
 * 投标供应商数量校验
 */
public class SrcTenderSupplierQtyValidator2 implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        String operateKey = context.getOperation();
        // A null operation cannot match any case of the switch below, so the bill passes.
        if (Objects.isNull(operateKey)) {
            return;
        }
        //资格开标时，供应商应答资格的单据不校验
        if ("aptopen".equals(operateKey)
                && SrcAptitudeUtils.isSupplierReplyAptitude(context.getBillObj())) {
            return;
        }
        StringBuilder errMessage = new StringBuilder();
        // Only these five operation keys are checked; any other key falls through the switch,
        // leaves errMessage empty and passes.
        switch (operateKey) {
            //开资格标
            case "aptopen":
            //开技术标
            case "tecopen":
            //开商务标
            case "bizopen":
            //开总标
            case "allopen":
            //提交
            case "submit":
                long projectId = PdsCommonUtils.object2Long(context.getBillObj().getPkValue());
                // For the supplier-selection bill the record id is not the project id. The project
                // id comes from parentid, and the context's bill object is replaced by the parent
                // loaded from pentitykey, so every later read of the bill (entity name, source
                // type, management type) sees the project bill.
                if ("src_supplier_select2".equals(context.getBillObj().getDataEntityType().getName())) {
                    projectId = PdsCommonUtils.object2Long(context.getBillObj().getString("parentid"));
                    String entityName = context.getBillObj().getString("pentitykey");
                    context.setBillObj(BusinessDataServiceHelper.loadSingle(projectId, entityName));
                }
                int biderQty;
                DynamicObject[] openSuppliers = null;
                // Qualification audits with supplier type 1 count enrolled suppliers, which are
                // loaded without any validity filter; all other bills count rows that pass the
                // valid-tender filter.
                if (isEnrollSupplier(context.getBillObj())) {
                    openSuppliers = queryEnrollSupplier(projectId);
                } else {
                    openSuppliers = queryOpenSupplier(projectId);
                }
                // An empty list fails at once, before the confirm-price and minimum-count exits
                // below, so even a confirm-price project with no suppliers is rejected.
                if (openSuppliers.length == 0) {
                    context.setMessage(ResManager.loadKDString("最低邀请供应商数量校验：暂无供应商投标，不允许操作。",
                            "SrcTenderSupplierQtyValidator2_4", "scm-src-opplugin"));
                    context.setSucced(false);
                    return;
                }
                // 确认价格类型无需校验该校验项
                String sourcetype = context.getBillObj().getString("sourcetype.number");
                if (SourceTypeEnums.CONFIRM_PRICE.getValue().equals(sourcetype)) {
                    return;
                }
                DynamicObject projectObj = QueryServiceHelper.queryOne("src_projectf7",
                        "biderqty,isbypackage,isbypackage_apt", new QFilter[]{new QFilter("fid", "=", projectId)});
                // A missing project row gives 0, which the next check treats as no minimum set.
                biderQty = Optional.ofNullable(projectObj).map(obj -> obj.getInt("biderqty")).orElse(0);
                // 最低邀请供应商数量未设置，则无需校验
                if (biderQty <= 0) {
                    return;
                }
                // 管理类型
                String manageType = context.getBillObj().getString("managetype");
                // Types 1 and 3 use the package check only when some supplier row belongs to a
                // real package (not the ByItem one); otherwise they count distinct suppliers over
                // the whole project.
                switch (manageType) {
                    case "1":
                    case "3":
                        if (isExistPackage(openSuppliers)) {
                            byPackage(openSuppliers, biderQty, errMessage, null);
                        } else {
                            byProjectAndNoExistPackage(openSuppliers, biderQty, errMessage);
                        }
                        break;
                    case "2":
                        // Qualification audits read their own by-package flag, isbypackage_apt,
                        // instead of isbypackage.
                        boolean isByPackage = projectObj.getBoolean("isbypackage");
                        if (context.getBillObj().getDataEntityType().getName().equals("src_aptitudeaudit")) {
                            isByPackage = projectObj.getBoolean("isbypackage_apt");
                        }
                        if (isByPackage) {
                            //按选中的标段校验
                            Set<Long> packageIds = SrcBidOpenFacade.getSelectPackageIds(projectId, context.getBizObject());
                            // If the selection yields no package ids, byPackage falls back to
                            // checking every package, the same as the null call below.
                            byPackage(openSuppliers, biderQty, errMessage, packageIds);
                        } else {
                            byPackage(openSuppliers, biderQty, errMessage, null);
                        }
                        break;
                    default:
                        break;
                }
                break;
        }
        // Only the package and project checks write to errMessage; the early exits above set their
        // own result or none.
        if (errMessage.length() > 0) {
            context.setMessage(errMessage.toString());
            context.setSucced(false);
        }
    }

    /**
     * 投标供应商数量(按标段)
     */
    private void byPackage(DynamicObject[] openSuppliers, int biderQty, StringBuilder errMessage, Set<Long> packageIds) {
        // Collects the ids of packages that fail the check; buildMessage later turns them into
        // package names.
        Set<Long> packageSet = new HashSet<>(16);
        Map<Long, List<DynamicObject>> groupMap;
        // With no package ids given, every package group is checked; otherwise rows of unselected
        // packages are dropped before grouping.
        if (CollectionUtils.isEmpty(packageIds)) {
            groupMap = Arrays.stream(openSuppliers).collect(Collectors.groupingBy(row -> row.getLong("package.id")));

        } else {
            groupMap = Arrays.stream(openSuppliers)
                    .filter(row -> packageIds.contains(row.getLong("package.id")))
                    .collect(Collectors.groupingBy(row -> row.getLong("package.id")));
        }
        // Each group counts rows, not distinct suppliers, that tendered and are not discarded.
        // Example with biderQty 3: two such rows flag the package; zero valid rows but one
        // tendered-and-discarded row leave it unflagged; no tendered rows at all flag it.
        groupMap.forEach((key, value) -> {
            //未作废&&有效投标供应商数量
            long count = value.stream()
                    .filter(row -> Objects.equals(row.getBoolean("istender"), true))
                    .filter(row -> Objects.equals(row.getBoolean("isdiscard"), false))
                    .count();
            if (count > 0) {
                if (count < biderQty) {
                    packageSet.add(key);
                }
            } else {
                // 存在投标并作废条目
                long discard = value.stream()
                        .filter(row -> Objects.equals(row.getBoolean("istender"), true))
                        .filter(row -> Objects.equals(row.getBoolean("isdiscard"), true))
                        .count();
                if (discard == 0) {
                    packageSet.add(key);
                }
            }
        });
        if (!CollectionUtils.isEmpty(packageSet)) {
            buildMessage(packageSet, openSuppliers, errMessage);
        }
    }

    /**
     * 拼接提示信息
     */
    private void buildMessage(Set<Long> packageSet, DynamicObject[] rows, StringBuilder errMessage) {
        // Package names come from the passed rows whose package was flagged. They are
        // de-duplicated in row order and joined by commas into one sentence, so flagged packages A
        // and B give a single message starting with "A,B".
        String message = Arrays
                .stream(rows)
                .filter(row -> packageSet.contains(row.getLong("package.id")))
                .map(row -> row.getString("package.packagename"))
                .distinct()
                .collect(Collectors.joining(","));
        if (!StringUtils.isEmpty(message)) {
            errMessage.append(String.format(ResManager.loadKDString(
                    "%1$s标段有效投标供应商数量少于中标原则的最低邀请供应商数量， 不允许操作。",
                    "SrcTenderSupplierQtyValidator2_5",
                    "scm-src-opplugin"),
                    message));
        }
    }

    /**
     * 投标供应商数量(按项目，无标段)
     */
    private void byProjectAndNoExistPackage(DynamicObject[] openSuppliers, int biderQty, StringBuilder errMessage) {
        // Valid rows (tendered, not discarded) are grouped by the supplier value, so repeated rows
        // of one supplier count once. Example: rows for S1, S1 and S2 with biderQty 3 give
        // tenderQty 2, and the message reports (2) against (3).
        Map<String, List<DynamicObject>> groupMap = Arrays.stream(openSuppliers)
                .filter(row -> Objects.equals(row.getBoolean("istender"), true))
                .filter(row -> Objects.equals(row.getBoolean("isdiscard"), false))
                .collect(Collectors.groupingBy(row -> row.getString("supplier")));
        int tenderQty = groupMap.size();
        if (tenderQty < biderQty) {
            errMessage.append(String.format(ResManager.loadKDString(
                    "有效投标供应商数量(%1$s)少于中标原则的最低邀请供应商数量(%2$s)， 不允许操作。",
                    "SrcTenderSupplierQtyValidator2_7",
                    "scm-src-opplugin"),
                    tenderQty,
                    biderQty));
        }
    }

    /**
     * 是否存在标段（根据标段名称不为"ByItem"判断）
     */
    private boolean isExistPackage(DynamicObject[] openSuppliers) {
        // Returns true as soon as one row has a package whose name is not ByItem; rows with no
        // package are ignored, so a list that is all null or all ByItem gives false.
        return Arrays.stream(openSuppliers)
                .anyMatch(row -> {
                    DynamicObject packageObj = row.getDynamicObject("package");
                    if (Objects.isNull(packageObj)) {
                        return false;
                    }
                    return !Objects.equals(packageObj.getString("packagename"), "ByItem");
                });
    }

    /**
     * 获取有效投标供应商
     */
    private DynamicObject[] queryOpenSupplier(long projectId) {
        // The shared valid-tender filter is built for this project with 0 as its second argument.
        // Only the supplier type, supplier, bill id, package and the tender and discard flags are
        // loaded.
        QFilter qFilters = SupplierUtil.getValidTenderSupplierFilter(projectId, 0L);
        String selectProperties = "suppliertype,supplier,billid,package,istender,isdiscard";
        return BusinessDataServiceHelper.load("src_bidopensupplier", selectProperties, qFilters.toArray());
    }

    /**
     * 获取报名供应商
     */
    private DynamicObject[] queryEnrollSupplier(long projectId) {
        // Every enrolment row of the project is loaded with no validity filter; byPackage or
        // byProjectAndNoExistPackage apply the tender and discard flags later.
        QFilter qFilters = new QFilter("billid", "=", projectId);
        String selectProperties = "suppliertype,supplier,billid,package,istender,isdiscard";
        return BusinessDataServiceHelper.load("src_enrollsupplier", selectProperties, qFilters.toArray());
    }

    /**
     * 是否取报名供应商（资格审查单且供应商类型为"1"）
     */
    private boolean isEnrollSupplier(DynamicObject billObj) {
        // Both qualification audit entity names qualify; any other bill, or a supplier type other
        // than "1", returns false.
        if ("src_aptitudeaudit".equals(billObj.getDataEntityType().getName()) || "src_aptitudeaudit2".equals(billObj.getDataEntityType().getName())) {
            String suppliertype = billObj.getString("suppliertype");
            if ("1".equals(suppliertype))
                return true;
        }
        return false;
    }

}
