/*
 * When a project is managed by package, requires its aptitude configuration to name as many
 * distinct packages as the project's bid-opening package list. The project's manage type is read
 * first, and any type other than "2" passes without further checks.
 */
package kd.scm.src.opplugin.validator;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 资审方案校验，管理按标段时，资审方案要设置所有标段
 *
 */
public class SrcAptitudeConfigPackageValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData srcValidatorData) {
        DynamicObject billObj = srcValidatorData.getBillObj();
        long projectId = billObj.getLong("id");
        QFilter qfilter = new QFilter("id", "=", projectId);
        DynamicObject projectObj = QueryServiceHelper.queryOne("src_project", "managetype", qfilter.toArray());
        String manageType = projectObj.getString("managetype");
        if (!"2".equals(manageType)) {
            return;
        }
        Set<Long> allPackages = getPackageSet(projectId);
        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
        Set<Long> cfgPackages = getPackageSet(rows);
        // Only the counts of distinct package ids are compared. For example, three opening
        // packages against entries that name two packages fails.
        if (allPackages.size() != cfgPackages.size()) {
            getUnSuccedResult(srcValidatorData, ResManager
                    .loadKDString("管理按标段，需要设置所有标段的资审方案。", "SrcAptitudeConfigPackageValidator_0", "scm-src-opplugin"));
            return;
        }

    }

    /**
     * The project's package ids come from the src_bidopenpackage rows whose billid is the project
     * id.
     */
    private Set<Long> getPackageSet(long projectId) {
        QFilter qfilter = new QFilter("billid", "=", projectId);
        DynamicObjectCollection rows = QueryServiceHelper.query("src_bidopenpackage", "package.id", qfilter.toArray());
        return getPackageSet(rows);
    }

    /**
     * Both overloads read package.id, so bill entries and query rows are reduced the same way.
     * Duplicates collapse into one set member, and empty input gives an empty set.
     */
    private Set<Long> getPackageSet(DynamicObjectCollection rows) {
        if (rows.size() == 0) {
            return Collections.emptySet();
        }
        return rows.stream().map(e -> e.getLong("package.id")).collect(Collectors.toSet());
    }

}
