/*
 * Blocks submission when no supplier entry is marked as invited. For projects whose managetype is
 * neither "1" nor "3", it also blocks submission when some package in the project has no invited
 * supplier. validate checks the isinvite rows first, then loads the parent src_project's
 * managetype, then subtracts the packages of the invited rows from those returned by getPackage
 * and names whatever is left. Confirm-price bills skip every check, and a missing parent project
 * skips the package check.
 */
package kd.scm.src.opplugin.validator;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.util.PdsPurlistUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

public class SrcInviteSupplierEntrySubmitValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        DynamicObject billObj = context.getBillObj();
        String sourceType = billObj.getString("sourcetype.number");

        // 判断核价单不进行验证
        if (SourceTypeEnums.CONFIRM_PRICE.getValue().equals(sourceType)) {
            return;
        }

        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entrysupplier");
        // Only rows marked isinvite count as invited suppliers.
        List<DynamicObject> entry = rows.stream().filter(row -> row.getBoolean("isinvite"))
            .collect(Collectors.toList());
        if (entry == null || entry.size() == 0) {
            getUnSuccedResult(context,
                    ResManager.loadKDString("未邀请供应商",
                            "SrcInviteSupplierEntrySubmitValidator_0", "scm-src-opplugin"));
            return;
        }

        // parentid is used as the src_project id here and again in getPackage.
        long parentId = billObj.getLong("parentid");
        QFilter[] filters = new QFilter[] {new QFilter("id", "=", parentId)};
        DynamicObject projectObj =
                QueryServiceHelper.queryOne("src_project", "managetype", filters);
        if (projectObj == null) {
            return;
        }

        // 项目管理方式为1或3时不校验标段的邀请情况
        String managetype = projectObj.getString("managetype");
        if ("1".equals(managetype) || "3".equals(managetype)) {
            return;
        }

        List<Long> projectPackage = this.getPackage(billObj);

        // Invited rows without a package are ignored, and duplicate package ids are collapsed.
        List<Long> entryPackage = entry.stream().filter(row -> row.get("package.id") != null)
            .map(row -> row.getLong("package.id")).distinct().collect(Collectors.toList());

        // After removal, projectPackage holds the packages that no invited row covers; for
        // example, project packages [1,2,3] with invited rows in [1,3] leave [2]. If no invited
        // row has a package, every project package remains.
        if (projectPackage != null && projectPackage.size() > 0 && entryPackage != null
                && entryPackage.size() > 0) {
            projectPackage.removeAll(entryPackage);
        }

        if (projectPackage == null || projectPackage.size() == 0) {
            return;
        }

        StringBuilder message = new StringBuilder();
        // Package names are looked up by package.id, and a comma follows each name, including the
        // last one.
        DynamicObjectCollection packageObjs = QueryServiceHelper.query("src_packagef7", "packagename",
                new QFilter[] {new QFilter("package.id", "in", projectPackage)});
        StringBuilder sb = new StringBuilder();
        for (DynamicObject packageObj : packageObjs) {
            sb.append(packageObj.getString("packagename"));
            sb.append(',');
        }
        // 标段：%1$s未邀请供应商。如果该标段无供应商报名，请发起“标的流标变更”，将该标段下所有标的都进行流标处理。
        message.append(String.format(ResManager.loadKDString("标段：%1$s未邀请供应商。如果该标段无供应商报名，请发起“标的流标变更”，将该标段下所有标的都进行流标处理。",
                "SrcInviteSupplierEntrySubmitValidator_2", "scm-src-opplugin"), sb));
        getUnSuccedResult(context, message.toString());

    }

    /**
     * Returns the distinct package ids of the project's src_purlistf7 rows, leaving out rows whose
     * purlist is among the ended ids from PdsPurlistUtils, rows whose package is not above 0, and
     * rows whose isbizitem is not "0".
     */
    private List<Long> getPackage(DynamicObject dataEntity) {
        // 获取项目下标的所属的标段，排除已结束的标的和业务标的
        long projectId = dataEntity.getLong("parentid");
        QFilter qFilter = new QFilter("project", "=", projectId);
        Set<Long> purListEndIds = PdsPurlistUtils.getPurilstEndIds(projectId);
        qFilter.and("purlist", "not in", purListEndIds);
        qFilter.and("package", ">", 0);
        qFilter.and("isbizitem", "=", "0");
        DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7", "package.id", new QFilter[] {

                qFilter});
        return rows.stream().map(row -> row.getLong("package.id")).distinct()
            .collect(Collectors.toList());
    }

}
