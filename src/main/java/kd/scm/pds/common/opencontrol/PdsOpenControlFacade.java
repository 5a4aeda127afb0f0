package kd.scm.pds.common.opencontrol;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.util.MultiBasedataUtils;

/**
 * Entry point of the open control (开闭标控制) of a project: a project whose base information
 * (src_project_base, sharing the project's id) has isopencontrol set opens its bids only when
 * enough of its members have confirmed. Its schemes for opening the aptitude, technical and
 * business bids (aptscheme, tecscheme, bizscheme) name the roles and numbers of members who take
 * part in the encryption (encryptrole, encryptnum) and the opening (openrole, opennum). A member's
 * confirmation of an opening is a pds_bidopendetail row (project, bizobject: the opening bill's
 * entity, bidder, isopen).
 */
public class PdsOpenControlFacade {

    /**
     * Whether the project (the bill's own id when projectId is null) is under open control; the
     * context holds the bill, the project and, when it is, its schemes.
     */
    public static PdsOpenControlContext isNeedOpenCtlValidate(DynamicObject billObj, Long projectId) {
        PdsOpenControlContext context = new PdsOpenControlContext();
        context.setBillObj(billObj);
        // With no projectId, the bill is taken to be the project itself, and its own id is used.
        context.setProjectId(projectId == null ? SrmCommonUtil.getPkValue(billObj) : projectId);
        // The base information is loaded under the project's id; when there is no such row, the
        // project is not under open control.
        DynamicObject baseObj = BusinessDataServiceHelper.loadSingle(context.getProjectId(), "src_project_base");
        if (baseObj != null && baseObj.getBoolean("isopencontrol")) {
            context.setNeedOpenCtlValidate(true);
            context.setAptSchemeObj(baseObj.getDynamicObject("aptscheme"));
            context.setTecSchemeObj(baseObj.getDynamicObject("tecscheme"));
            context.setBizSchemeObj(baseObj.getDynamicObject("bizscheme"));
        }
        return context;
    }

    /**
     * Checks that an opening (the operation on the bill) may go on: when the project (the bill's
     * own id when projectId is null) is under open control, at least the scheme's opennum members
     * must have confirmed the opening on the entity (the bill's own when entityId is null). The
     * scheme, when schemeObj is null, is the project's for the opening: the aptitude one on an
     * aptitude bill, the business one for the operation "bizopen", else the technical one.
     */
    public static PdsOpenControlContext openControlValidate(DynamicObject billObj, String operation, Long projectId,
            String entityId, DynamicObject schemeObj) {
        PdsOpenControlContext context = isNeedOpenCtlValidate(billObj, projectId);
        // The entity name picks the scheme and is also the bizobject that the confirmations are
        // matched on.
        String entity = entityId == null ? billObj.getDataEntityType().getName() : entityId;
        // An explicit scheme takes precedence. Otherwise "aptitude" in the entity name is tested
        // before the operation, so an aptitude bill never uses the business scheme.
        DynamicObject scheme = schemeObj != null ? schemeObj : entity.contains("aptitude")
                ? context.getAptSchemeObj() : "bizopen".equals(operation) ? context.getBizSchemeObj()
                : context.getTecSchemeObj();
        // With no control or no scheme there is nothing to count, and the context is returned as
        // succeeded.
        if (!context.isNeedOpenCtlValidate() || scheme == null) {
            return context;
        }
        QFilter filter = new QFilter("project", "=", context.getProjectId()).and("bizobject", "=", entity)
                .and("isopen", "=", true);
        // Confirmations are gathered as a set of bidder ids, so a member with several confirmed
        // rows counts once. Rows for bidders 7, 7 and 9 count as 2.
        Set<Long> openers = QueryServiceHelper.query("pds_bidopendetail", "bidder.id", filter.toArray()).stream()
                .map(row -> row.getLong("bidder.id")).collect(Collectors.toSet());
        // Reaching opennum exactly passes. With opennum 3 and two distinct confirmers, the check
        // fails and the message reads "(2)…(3)".
        if (openers.size() < scheme.getInt("opennum")) {
            context.setSucced(false);
            context.getMessage().append(String.format(ResManager.loadKDString(
                    "已确认开标的项目成员人数(%1$s)，不符合开标控制的最低人数要求(%2$s)。", "PdsOpenControlFacade_0",
                    "scm-pds-common"), openers.size(), scheme.getInt("opennum")));
        }
        return context;
    }

    /**
     * Creates the open control details of the context's project when it is under open control:
     * for each of its schemes, a row for each project member (src_projectman, sharing the
     * project's id: its entryentity rows' bizrole and bidder) in one of the scheme's encryption
     * roles (pds_encryptdetail, isencrypt not yet) and opening roles (pds_bidopendetail, isopen not
     * yet): project, bizobject (the opening bill's entity: src_aptitudeaudit for the aptitude
     * scheme, src_bidopen for the others), scheme, bidder. A member's row that exists is kept.
     */
    public static void createControlDetail(ExtPluginContext context) {
        long projectId = context.getProjectId();
        PdsOpenControlContext control = isNeedOpenCtlValidate(context.getBillObj(), projectId);
        // The member list shares the project's id. Without it, no details are created even when
        // the project is under open control.
        DynamicObject members = BusinessDataServiceHelper.loadSingle(projectId, "src_projectman");
        if (!control.isNeedOpenCtlValidate() || members == null) {
            return;
        }
        // The order matters: index 0 must be the aptitude scheme, because it alone maps to
        // src_aptitudeaudit below.
        DynamicObject[] schemes = {control.getAptSchemeObj(), control.getTecSchemeObj(), control.getBizSchemeObj()};
        // getBizRoleMap reads the context's bill, so the members must be set on the context before
        // the call.
        control.setBillObj(members);
        // The roles are grouped once and shared by all three schemes.
        Map<Long, List<DynamicObject>> roles = PdsOpenControlUtils.getBizRoleMap(control);
        for (int i = 0; i < schemes.length; i++) {
            if (schemes[i] != null) {
                createDetail(projectId, i == 0 ? "src_aptitudeaudit" : "src_bidopen", schemes[i], roles);
            }
        }
    }

    private static void createDetail(long projectId, String bizObject, DynamicObject scheme,
            Map<Long, List<DynamicObject>> roles) {
        // Each kind lists its role field, its detail entity and its flag field. The flag starts as
        // false on every new row.
        String[][] kinds = {{"encryptrole", "pds_encryptdetail", "isencrypt"}, {"openrole", "pds_bidopendetail", "isopen"}};
        for (String[] kind : kinds) {
            // A LinkedHashSet gives a member who holds several of the scheme's roles only one row,
            // in the order it was first met.
            Set<Long> bidders = new LinkedHashSet<>();
            for (long roleId : MultiBasedataUtils.getBasedataIdSet(scheme, kind[0])) {
                // A role in the scheme that no member holds adds nothing.
                roles.getOrDefault(roleId, new ArrayList<>()).forEach(member -> bidders.add(member.getLong("bidder.id")));
            }
            List<DynamicObject> details = new ArrayList<>();
            for (long bidder : bidders) {
                QFilter filter = new QFilter("project", "=", projectId).and("bizobject", "=", bizObject)
                        .and("scheme", "=", scheme.getPkValue()).and("bidder", "=", bidder);
                // An existing row is left untouched. Running this again creates only the missing
                // rows, and confirmations already made are kept.
                if (!QueryServiceHelper.exists(kind[1], filter.toArray())) {
                    DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(kind[1]);
                    detail.set("project", projectId);
                    detail.set("bizobject", bizObject);
                    detail.set("scheme", scheme.getPkValue());
                    detail.set("bidder", bidder);
                    detail.set(kind[2], false);
                    details.add(detail);
                }
            }
            // Each kind is saved separately, and the array may be empty when every member already
            // has a row.
            SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
        }
    }
}
