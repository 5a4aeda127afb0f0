package kd.scm.pds.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.enums.BillStatusEnum;

/**
 * Helpers for a sourcing project's clarifications (src_question rows marked isclarify) and its
 * scorers' sign-in notes.
 */
public class SrcClarifyUtils {

    /**
     * Whether every clarification of the project (of the package, when packageId is not 0) has
     * been sent (audited) and replied to (has a responder). The map holds "succed" and, when
     * not, a "message" naming the open clarifications by number.
     */
    public static Map<String, Object> getClarifyStatus(long projectId, long packageId) {
        // A clarification is open when it is not audited or has no responder (0). This filter
        // selects the open ones.
        QFilter filter = new QFilter("project", "=", projectId).and("isclarify", "=", true)
                .and(new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getVal()).or("responder", "=", 0L));
        // packageId 0 covers every package of the project.
        if (packageId != 0) {
            filter.and("package", "=", packageId);
        }
        // Numbers are sorted by billno and joined with commas, e.g. two open ones give "A,B".
        String numbers = QueryServiceHelper.query("src_question", "billno", filter.toArray(), "billno").stream()
                .map(row -> row.getString("billno")).collect(Collectors.joining(","));
        Map<String, Object> result = new HashMap<>();
        // Success exactly when no clarification is open.
        result.put("succed", numbers.isEmpty());
        // The message is put even on success, then with an empty list. Read it only when "succed"
        // is false.
        result.put("message", String.format(ResManager.loadKDString("澄清%1$s未发送或未回复，不能推进。", "SrcClarifyUtils_0",
                "scm-pds-common"), numbers));
        return result;
    }

    /** Names a scorer config row in messages: 【package name】【index type name】, each when set. */
    public static String getScorerNote(DynamicObject cfgRow) {
        StringBuilder note = new StringBuilder();
        // Package comes before index type, and blank names are skipped. A row with neither gives
        // "".
        for (String name : new String[] {cfgRow.getString("package.packagename"), cfgRow.getString("indextype.name")}) {
            if (StringUtils.isNotBlank(name)) {
                note.append('【').append(name).append('】');
            }
        }
        return note.toString();
    }
}
