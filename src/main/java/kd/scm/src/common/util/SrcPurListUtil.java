package kd.scm.src.common.util;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.ProjectStatusEnums;

/**
 * Helpers of a sourcing project's purchase list (src_purlistf7 rows: project, purlist, entrystatus).
 */
public class SrcPurListUtil {

    /** The packages of the project that still hold an opened purchase list row. */
    public static Set<Long> getValidPackageIds(long projectId) {
        QFilter filter = new QFilter("project", "=", projectId).and("entrystatus", "=",
                ProjectStatusEnums.OPENED.getValue());
        return QueryServiceHelper.query("src_purlistf7", "purlist.package.id", filter.toArray()).stream()
                .map(row -> row.getLong("purlist.package.id")).collect(Collectors.toSet());
    }
}
