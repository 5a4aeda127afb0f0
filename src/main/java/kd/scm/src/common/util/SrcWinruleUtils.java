package kd.scm.src.common.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.PdsLettersTypeEnum;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * Helpers of a project's win rule, kept on the project (src_project): its ratio type (ratiotype)
 * tells how the winners' shares are given. Types "1" (the default) and "9" set no share ratios, so
 * the shares are typed on the decision; the other types take them from the rule's ratio rows.
 * The ratio rows are the entryentity rows of the win rule (src_winrule, sharing the project's id):
 * each for the project, a package or an item (project, package, purlist), with the share of each
 * rank in orderratio01 to orderratio10.
 */
public class SrcWinruleUtils {

    /** Whether the decision's shares are typed by hand and so must be checked: ratio type "1" or "9". */
    public static boolean isNeedValidateOrderRatio(long projectId) {
        DynamicObject project = QueryServiceHelper.queryOne("src_project", "ratiotype",
                new QFilter("id", "=", projectId).toArray());
        // A missing project or an unset ratio type counts as "1", so its shares are typed by hand.
        String ratioType = PdsCommonUtils.object2String(project == null ? null : project.get("ratiotype"), "1");
        // A blank ratio type is treated like "1".
        return "1".equals(ratioType) || "9".equals(ratioType) || ratioType.trim().isEmpty();
    }

    /** The number as text; with two digits ("01") when twoDigits, as field names of ranks are. */
    public static String formatInt(int number, boolean twoDigits) {
        // %02d pads to two digits: 3 gives "03" and 10 gives "10"; a number over 99 is not cut.
        return twoDigits ? String.format("%02d", number) : String.valueOf(number);
    }

    /**
     * The number of winners the project's win rule sets: under the project's id its winerqty
     * (0 when unset); when the shares come from ratio rows, under the id of each row's item, else
     * its package, else the project, the number of ranks the row gives a share to.
     */
    public static Map<Long, Integer> getWinruleWinerQtyMap(long projectId) {
        Map<Long, Integer> qtyMap = new HashMap<>();
        DynamicObject project = QueryServiceHelper.queryOne("src_project", "winerqty",
                new QFilter("id", "=", projectId).toArray());
        // The project's own entry is always present, with 0 when the project is not found.
        qtyMap.put(projectId, project == null ? 0 : project.getInt("winerqty"));
        // When the shares are typed by hand the win rule is not loaded, and the map keeps only the
        // project's entry.
        DynamicObject winrule = isNeedValidateOrderRatio(projectId) ? null
                : BusinessDataServiceHelper.loadSingle(projectId, "src_winrule");
        if (winrule == null) {
            return qtyMap;
        }
        for (DynamicObject row : winrule.getDynamicObjectCollection("entryentity")) {
            int ranks = 0;
            // Ranks 1 to 10 read orderratio01 to orderratio10. Only positive shares count, so
            // shares 60, 40, 0, … give 2.
            for (int rank = 1; rank <= 10; rank++) {
                if (row.getBigDecimal("orderratio" + formatInt(rank, true)).compareTo(BigDecimal.ZERO) > 0) {
                    ranks++;
                }
            }
            // An item id wins over a package id, and a package id over the project. A
            // project-level row replaces the project's winerqty entry.
            long id = row.getLong("purlist.id") != 0 ? row.getLong("purlist.id")
                    : row.getLong("package.id") != 0 ? row.getLong("package.id") : projectId;
            // A later row with the same id replaces an earlier one.
            qtyMap.put(id, ranks);
        }
        return qtyMap;
    }

    /**
     * The number of winners the project's decision has for each item: its supplier rows of the
     * purchase list (src_purlistf7) counted when their result is won, under the key
     * "packageId|purlistId|packageName|materialName".
     */
    public static Map<String, Integer> getDecisionWinerQtyMap(long projectId) {
        Map<String, Integer> qtyMap = new HashMap<>();
        // Rows with no supplier are left out.
        QFilter filter = new QFilter("project", "=", projectId).and("supplier", "is not null", null);
        for (DynamicObject row : QueryServiceHelper.query("src_purlistf7",
                "package.id,purlist.id,package.packagename,purlist.materialnane,result", filter.toArray())) {
            // The key takes this form: package 5, item 300, "P1", "M1" give "5|300|P1|M1".
            String key = PdsCommonUtils.buildString(row.getLong("package.id"), "|", row.getLong("purlist.id"), "|",
                    row.getString("package.packagename"), "|", row.getString("purlist.materialnane"));
            // A row that did not win adds 0, so every item with a supplier row has a key, even
            // with no winner.
            qtyMap.merge(key, PdsLettersTypeEnum.WIN.getVal().equals(row.getString("result")) ? 1 : 0, Integer::sum);
        }
        return qtyMap;
    }
}
