/*
 * Checks, before bids or prequalification are opened or a bill is submitted, that enough valid
 * bidders remain for the number of winners the project expects. validate acts only on five
 * operation keys. When called from the supplier-select bill, it swaps in the parent bill, then
 * loads either enrollment rows or valid bid-open rows, and fails at once if there are none.
 * Confirm-price projects then pass. Other projects read winerqty from src_projectf7 and, depending
 * on the manage type, count valid bidders per package or count distinct suppliers over the whole
 * project. Both counting paths append to one StringBuilder, which becomes a failure result at the
 * end.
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
 * @description 有效投标供应商数量不能少于中标原则的中标供应商数量
 */
public class SrcTenderSupplierQtyValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        String operateKey = context.getOperation();
        // With no operation key, nothing is checked.
        if (Objects.isNull(operateKey)) {
            return;
        }
        // 供应商回复资审时，不走此校验
        if ("aptopen".equals(operateKey) && SrcAptitudeUtils.isSupplierReplyAptitude(context.getBillObj())) {
            return;
        }
        StringBuilder errMessage = new StringBuilder();
        switch (operateKey) {
            case "allopen":
            case "tecopen":
            case "bizopen":
            case "aptopen":
            case "submit":
                // The project id defaults to the current bill's primary key.
                long projectId = PdsCommonUtils.object2Long(context.getBillObj().getPkValue());
                // 供应商选择单据时，将context的billobj替换为其父单据
                if ("src_supplier_select2".equals(context.getBillObj().getDataEntityType().getName())) {
                    // parentid and pentitykey identify the parent bill. That bill replaces the
                    // context's bill, so sourcetype, managetype and the entity name below are read
                    // from the parent, and the replacement stays on the context after validate
                    // returns.
                    projectId = PdsCommonUtils.object2Long(context.getBillObj().getString("parentid"));
                    String entityName = context.getBillObj().getString("pentitykey");
                    context.setBillObj(BusinessDataServiceHelper.loadSingle(projectId, entityName));
                }
                DynamicObject[] openSuppliers = null;
                // Prequalification bills with supplier type "1" are checked against enrolled
                // suppliers; every other bill is checked against valid bid-open suppliers.
                if(isEnrollSupplier(context.getBillObj())){
                    openSuppliers = queryEnrollSupplier(projectId);
                }else{
                    openSuppliers = queryOpenSupplier(projectId);
                }
                // Having no supplier rows fails even confirm-price projects, because this test
                // runs before the source type is read.
                if (openSuppliers.length == 0) {
                    context.setMessage(ResManager.loadKDString("中标供应商数量校验：暂无供应商投标，不允许操作。",
                            "SrcTenderSupplierQtyValidator_6", "scm-src-opplugin"));
                    context.setSucced(false);
                    return;
                }
                // 确价项目，无需校验
                String sourcetype = context.getBillObj().getString("sourcetype.number");
                if (SourceTypeEnums.CONFIRM_PRICE.getValue().equals(sourcetype)) {
                    return;
                }
                // 查询项目的中标供应商数量，最少为1
                DynamicObject projectObj = QueryServiceHelper.queryOne("src_projectf7",
                        "winerqty,isbypackage,isbypackage_apt", new QFilter[] {new QFilter("fid", "=", projectId)});
                // A missing project row, or a winerqty of 0 or less, becomes 1, so at least one
                // valid bidder is always required.
                int winerQty = Optional.ofNullable(projectObj).map(obj -> obj.getInt("winerqty")).orElse(1);
                if (winerQty <= 0) {
                    winerQty = 1;
                }
                // 采购类型
                String manageType = context.getBillObj().getString("managetype");
                // 多标段项目根据启用标段字段，分别核验中标供应商数量与开标供应商数量是否对应
                switch(manageType) {
                    case "1":
                    case "3":
                        // For types "1" and "3", a single row whose package is named anything
                        // other than "ByItem" switches to per-package counting across all
                        // packages. Otherwise suppliers are counted over the whole project.
                        if (isExistPackage(openSuppliers)) {
                            // 多标段+按明细分标，默认按标段维度查看
                            byPackage(openSuppliers, winerQty, errMessage, null);
                        } else {
                            // 非多标段项目，查看有效开标供应商数量是否少于中标数量
                            byProjectAndNoExistPackage(openSuppliers, winerQty, errMessage);
                        }
                        break;
                    case "2":
                        // 多标段+按标段分标，查看整体标段维度
                        boolean isByPackage = projectObj.getBoolean("isbypackage");
                        // 如果当前是资审，判断资审标段开关
                        if (context.getBillObj().getDataEntityType().getName().equals("src_aptitudeaudit")) {
                            isByPackage = projectObj.getBoolean("isbypackage_apt");
                        }
                        if (isByPackage) {
                            Set<Long> packageIds = SrcBidOpenFacade.getSelectPackageIds(projectId,
                                    context.getBizObject());
                            byPackage(openSuppliers, winerQty, errMessage, packageIds);
                        } else {
                            // 多标段+按明细分标，默认按标段维度查看有效开标供应商数量
                            byPackage(openSuppliers, winerQty, errMessage, null);
                        }
                        break;

                }
            // Operations outside the five keys append nothing, so errMessage stays empty.
            default:
                break;
        }

        if (errMessage.length() > 0) {
            getUnSuccedResult(context, errMessage.toString());
        }
    }

    /**
     * Groups rows by package id, keeping only the given ids unless the set is null or empty. A
     * valid row has istender true and isdiscard false, and rows are counted, not distinct
     * suppliers. Example with winerQty 2: a package with one valid row is flagged; a package with
     * no valid rows but one tendered-and-discarded row is not flagged; a package with neither is
     * flagged.
     */
    private void byPackage(DynamicObject[] openSuppliers, int winerQty, StringBuilder errMessage, Set<Long> packageIds) {
        Set<Long> packageSet = new HashSet<>(16);
        Map<Long, List<DynamicObject>> groupMap;
        if (CollectionUtils.isEmpty(packageIds)) {
            groupMap = Arrays.stream(openSuppliers)
                    .collect(Collectors.groupingBy(row -> row.getLong("package.id")));
        } else {
            groupMap = Arrays.stream(openSuppliers).filter(row -> packageIds.contains(row.getLong("package.id")))
                    .collect(Collectors.groupingBy(row -> row.getLong("package.id")));
        }
        groupMap.forEach((key, value) -> {
            // 1.统计对应开标数据的数量；
            long count = value.stream().filter(row -> Objects.equals(row.getBoolean("istender"), true))
                    .filter(row -> Objects.equals(row.getBoolean("isdiscard"), false)).count();
            if (count > 0) {
                // 2.开标供应商数量少于中标数量，收集报错的标段
                if (count < winerQty) {
                    packageSet.add(key);
                }
            } else {
                // 3.如果有效数量为0，则查看是否有供应商被明确放弃投标，若是，则不校验
                long discard = value.stream().filter(e -> Objects.equals(e.getBoolean("istender"), true))
                        .filter(e -> Objects.equals(e.getBoolean("isdiscard"), true)).count();
                // 供应商均未主动放弃投标
                if (discard == 0) {
                    packageSet.add(key);
                }
            }
        });
        // Builds a message only when at least one package was flagged.
        if (!CollectionUtils.isEmpty(packageSet)) {
            buildMessage(packageSet, openSuppliers, errMessage);
        }
    }

    /**
     * 构建异常消息
     * @param packageSet package.id
     * @param rows        openSuppliers
     * @param errMessage  errMessage
     */
    private void buildMessage(Set<Long> packageSet, DynamicObject[] rows, StringBuilder errMessage) {
        // Collects the distinct names of flagged packages from all rows and joins them with
        // commas, e.g. "A,B". If no name is found, nothing is appended.
        String message = Arrays.stream(rows).filter(row -> packageSet.contains(row.getLong("package.id")))
                .map(row -> row.getString("package.packagename")).distinct().collect(Collectors.joining(","));
        if (!StringUtils.isEmpty(message)) {
            errMessage.append(
                    String.format(ResManager.loadKDString("%1$s标段有效投标供应商数量少于中标原则的中标供应商数量， 不允许操作。",
                            "SrcTenderSupplierQtyValidator_7", "scm-src-opplugin"), message));
        }
    }

    /**
     * 1.非多标段 或 多标段下明细分标的项目
     *
     * @param openSuppliers {@link DynamicObject}
     * @param winerQty      中标供应商数量
     * @param errMessage    {@link StringBuilder}
     */
    private void byProjectAndNoExistPackage(DynamicObject[] openSuppliers, int winerQty, StringBuilder errMessage) {
        // 1.统计已参与并投标的供应商，且未放弃投标
        Map<String, List<DynamicObject>> groupMap = Arrays.stream(openSuppliers)
                .filter(row -> Objects.equals(row.getBoolean("istender"), true))
                .filter(row -> Objects.equals(row.getBoolean("isdiscard"), false))
                .collect(Collectors.groupingBy(row -> row.getString("supplier.id")));
        // Suppliers are counted by distinct supplier id among valid rows. Example: winerQty 3,
        // with supplier X on two rows and supplier Y on one, gives tenderQty 2, which is below 3,
        // so the message reports (2) and (3).
        int tenderQty = groupMap.size();
        // 2.有效开标供应商数量，小于中标数量
        if (tenderQty < winerQty) {
            errMessage.append(String.format(ResManager
                    .loadKDString("有效投标供应商数量(%1$s)少于中标原则的中标供应商数量(%2$s)， " + "不允许操作。",
                            "SrcTenderSupplierQtyValidator_9", "scm-src-opplugin"),
                    tenderQty, winerQty));
        }
    }

    /**
     * 判断按标段查看数量，还是按项目查看数量
     *
     * @param openSuppliers {@link DynamicObject}
     * @return boolean
     */
    private boolean isExistPackage(DynamicObject[] openSuppliers) {
        // Rows with no package, or with a package named "ByItem", do not count; an empty array
        // returns false.
        return Arrays.stream(openSuppliers).anyMatch(row -> {
            DynamicObject packageObj = row.getDynamicObject("package");
            if (Objects.isNull(packageObj)) {
                return false;
            }
            return !Objects.equals(packageObj.getString("packagename"), "ByItem");
        });
    }

    /**
     * 获取对应项目下的开标供应商
     *
     * @param projectId 项目id
     */
    private DynamicObject[] queryOpenSupplier(long projectId) {
        // Loads valid bid-open supplier rows for the project through SupplierUtil's filter,
        // including the package, istender and isdiscard fields used by the counting paths.
        QFilter qFilters = SupplierUtil.getValidTenderSupplierFilter(projectId,0L);
        String selectProperties = "suppliertype,supplier,billid,package,istender,isdiscard";

        return BusinessDataServiceHelper.load("src_bidopensupplier", selectProperties, qFilters.toArray());
    }

    /**
     * 获取对应项目下的报名供应商
     *
     * @param projectId 项目id
     */
    private DynamicObject[] queryEnrollSupplier(long projectId) {
        // Enrollment rows are filtered only by billid, with no validity condition.
        QFilter qFilters = new QFilter("billid", "=", projectId);
        String selectProperties = "suppliertype,supplier,billid,package,istender,isdiscard";

        return BusinessDataServiceHelper.load("src_enrollsupplier", selectProperties, qFilters.toArray());
    }
    /**
     * 当前单据为资审单据且供应商类型为报名供应商
     */
    private boolean isEnrollSupplier(DynamicObject billObj){
        // Both prequalification entity names qualify; any other bill returns false whatever its
        // supplier type.
        if("src_aptitudeaudit".equals(billObj.getDataEntityType().getName())
                || "src_aptitudeaudit2".equals(billObj.getDataEntityType().getName())){
            String suppliertype = billObj.getString("suppliertype");
            if("1".equals(suppliertype)){
                return true;
            }
        }
        return false;
    }

}
