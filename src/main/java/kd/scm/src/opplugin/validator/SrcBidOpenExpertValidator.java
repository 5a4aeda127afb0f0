/*
 * Blocks bid opening when too few experts have signed in. It loads the project's bid-open config
 * rows that require a positive expert count. It then queries member-clarify records that are
 * signed in ("issignin" = "1") for those config rows, and groups them by config row id. Each
 * config row whose sign-in count is below its expertcount adds a line to one failure message that
 * starts with a shared header.
 */
package kd.scm.src.opplugin.validator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.util.SrcClarifyUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

public class SrcBidOpenExpertValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData validatorData) {
        // The bill's primary key is used as the project id, so the key's text must parse as a
        // long.
        long projectId = Long.parseLong(validatorData.getBillObj().getPkValue().toString());
        // A zero key ends the check with no failure.
        if (projectId == 0L) {
            return;
        }
        // Only config rows with an expertcount above zero are loaded, so rows that need no experts
        // are never checked.
        QFilter cfgfilter = new QFilter("billid", "=", projectId).and("expertcount", ">", 0L);
        String selectFields = DynamicObjectUtil.getSelectfields("src_bidopenconfig", false);
        DynamicObject[] cfgRows = BusinessDataServiceHelper.load("src_bidopenconfig", selectFields,
                cfgfilter.toArray());
        if (cfgRows == null || cfgRows.length == 0) {
            return;
        }
        // These ids limit the sign-in query to the loaded config rows.
        Set<Long> cfgEntryIds = Arrays.asList(cfgRows).stream()
                .map(e -> e.getLong("id")).collect(Collectors.toSet());
        QFilter signfilter = new QFilter("project.id", "=", projectId)
                .and("srcentryid", "in", cfgEntryIds)
                .and("issignin", "=", "1");
        DynamicObjectCollection rows = QueryServiceHelper.query("src_memberclarify", "srcentryid",
                    signfilter.toArray());
        // Grouping uses the string form of srcentryid, matching cfgRow.getString("id") below, so
        // each config row finds its own sign-ins.
        Map<String, List<DynamicObject>> signMap = rows.stream().collect(Collectors.groupingBy(e -> (e.getString("srcentryid"))));
        StringBuilder message = new StringBuilder();
        for (final DynamicObject cfgRow : cfgRows) {
            String key = cfgRow.getString("id");
            List<DynamicObject> signList = signMap.get(key);
            // A config row with no matching sign-ins counts as zero. For example, an expertcount
            // of 5 with 3 sign-ins reports (3) against (5).
            int expertNum = signList == null ? 0 : signList.size();
            if (expertNum < cfgRow.getInt("expertcount")) {
                String note = SrcClarifyUtils.getScorerNote(cfgRow);
                // The header line is added only once, before the first short row.
                if (message.length() == 0) {
                    message.append(ResManager.loadKDString("评委签到人数不符合要求，不能开标。\n", "SrcBidOpenExpertValidator_3", "scm-src-opplugin", new Object[0]));
                }
                message.append(String.format(ResManager.loadKDString("%1$s评委签到人数(%2$s), 不符合要求(%3$s)%4$s。", "SrcBidOpenExpertValidator_2", "scm-src-opplugin", new Object[0]), note,
                        expertNum, cfgRow.getInt("expertcount"), "\n"));
            }
        }
        // The context is changed only when some config row is short, so a passing check leaves the
        // current result as it is.
        if (!StringUtils.isBlank(message.toString())) {
            validatorData.setSucced(false);
            validatorData.setMessage(message.toString());
        }
	}

}
