package kd.scm.pds.common.util;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.ProjectStatusEnums;

/**
 * Helpers of a sourcing project's purchase list (src_purlistf7 rows: project, purlist, entrystatus).
 */
public class PdsPurlistUtils {

    /** The purchase list items (purlist ids) of the project that have ended (a terminated row). */
    public static Set<Long> getPurilstEndIds(long projectId) {
        // Only terminated rows count. An item with several terminated rows comes back once because
        // the result is a set.
        QFilter filter = new QFilter("project", "=", projectId).and("entrystatus", "=",
                ProjectStatusEnums.TERMINATED.getValue());
        return QueryServiceHelper.query("src_purlistf7", "purlist.id", filter.toArray()).stream()
                .map(row -> row.getLong("purlist.id")).collect(Collectors.toSet());
    }
}
