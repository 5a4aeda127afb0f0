/*
 * Blocks bid opening while any aptitude-review scorer group has fewer signed-in experts than it
 * requires. It loads the configuration rows that need experts, counts the signed-in clarify
 * members for each row, and checks only the rows whose package is among the selected packages.
 * Every shortfall is added to one message, and the data is marked failed when that message is not
 * blank.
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
import kd.scm.src.common.bidopen.SrcBidOpenFacade;

/**
 * 资格/评标验证开标时候，资审评委是否全部签到
 *
 */
public class SrcAptOpenExpertValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData validatorData) {
        // The bill's primary key is the project id; an id of 0 means there is no saved project, so
        // nothing is checked.
        long projectId = Long.parseLong(validatorData.getBillObj().getPkValue().toString());
        if (projectId == 0) {
            return;
        }

        String entityName = validatorData.getBillObj().getDataEntityType().getName();
        String cfgEntityName = "src_aptitudeconfigf7";
        // Bill type src_aptitudeaudit2 reads src_aptitudeconfig2f7 and every other type reads
        // src_aptitudeconfigf7; the same entity name also picks the selected packages further
        // down.
        if ("src_aptitudeaudit2".equals(entityName)) {
            cfgEntityName = "src_aptitudeconfig2f7";
        }
        // Rows with expertcount 0 need no sign-in, so they are filtered out, and when none remain
        // the check passes.
        QFilter cfgfilter = new QFilter("billid", "=", projectId).and("expertcount", ">", 0l);
        String selectFields = DynamicObjectUtil.getSelectfields(cfgEntityName, false);
        DynamicObject[] cfgRows = BusinessDataServiceHelper.load(cfgEntityName, selectFields, cfgfilter.toArray());
        if (cfgRows == null || cfgRows.length == 0) {
            return;
        }
        Set<Long> cfgEntryIds = Arrays.asList(cfgRows).stream().map(e -> e.getLong("id")).collect(Collectors.toSet());

        QFilter signfilter = new QFilter("project.id", "=", projectId).and("srcentryid", "in", cfgEntryIds).and("issignin", "=", "1");
        DynamicObjectCollection rows = QueryServiceHelper.query("src_memberclarify", "srcentryid", signfilter.toArray());
        // Sign-ins are grouped by srcentryid as a string, which is why each configuration row is
        // looked up by getString("id") and not by its long value.
        Map<String, List<DynamicObject>> signMap = rows.stream()
                .collect(Collectors.groupingBy(e -> e.getString("srcentryid")));

        Set<Long> selectPackageIds = SrcBidOpenFacade.getSelectPackageIds(projectId, entityName);
        StringBuilder message = new StringBuilder();
        for (DynamicObject cfgRow : cfgRows) {
            long packageId = cfgRow.getLong("package.id");
            if (selectPackageIds.contains(packageId)) {
                String key = cfgRow.getString("id");
                List<DynamicObject> signList = signMap.get(key);
                // A row with no sign-ins has no map entry and counts as 0. For example,
                // expertcount 3 with two signed-in members gives 2 < 3, so a line is added.
                int expertNum = signList == null ? 0 : signList.size();
                if (expertNum < cfgRow.getInt("expertcount")) {
                    String note = SrcClarifyUtils.getScorerNote(cfgRow);
                    // The header is written only before the first shortfall, so several failing
                    // rows share one header and each adds its own line.
                    if (message.length() == 0) {
                        message.append(ResManager.loadKDString("资审评委签到人数不符合要求，不能开标。\n", "SrcAptOpenExpertValidator_3",
                                "scm-src-opplugin"));
                    }
                    message.append(String.format(
                            ResManager.loadKDString("%1$s评委签到人数(%2$s), 不符合要求(%3$s)%4$s。", "SrcAptOpenExpertValidator_2",
                                    "scm-src-opplugin"),
                            note, expertNum, cfgRow.getInt("expertcount"), "\n"));
                }
            }
        }
        if (!StringUtils.isBlank(message.toString())) {
            validatorData.setSucced(false);
            validatorData.setMessage(message.toString());
        }
    }
}
