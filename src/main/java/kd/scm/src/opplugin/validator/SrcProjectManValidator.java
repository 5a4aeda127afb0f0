/*
 * Checks that each bid-opening scheme on a bill has enough distinct people in the roles it names
 * for encryption and for opening. validate first asks PdsOpenControlFacade whether open-control
 * checking applies, then builds one map from role id to member rows. It runs the scheme-level
 * verifyRoleNum once for each of the qualification, technical and business schemes. That overload
 * calls the set-level overload twice, once for the encryption roles and count and once for the
 * opening roles and count. It prefixes each shortfall with the scheme label, and any text at all
 * fails the validation.
 */
package kd.scm.src.opplugin.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pds.common.opencontrol.PdsOpenControlContext;
import kd.scm.pds.common.opencontrol.PdsOpenControlFacade;
import kd.scm.pds.common.opencontrol.PdsOpenControlUtils;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

public class SrcProjectManValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData validatorData) {
        if (null == validatorData.getBillObj()) {
            return;
        }
        // The check stops here when the facade reports that this bill needs no open-control
        // validation.
        PdsOpenControlContext context = PdsOpenControlFacade.isNeedOpenCtlValidate(validatorData.getBillObj(), null);
        if (!context.isNeedOpenCtlValidate()) {
            return;
        }
        // One role map serves all three scheme checks, so it is built once.
        Map<Long, List<DynamicObject>> bizRoleMap = PdsOpenControlUtils.getBizRoleMap(context);
        StringBuilder sb = new StringBuilder();
        String aptMsg = ResManager.loadKDString("开资审标", "SrcProjectManValidator_0", "scm-src-opplugin");
        String tecMsg = ResManager.loadKDString("开标/开技术标", "SrcProjectManValidator_1", "scm-src-opplugin");
        // The business scheme reports under its own label.
        String bizMsg = ResManager.loadKDString("开商务标", "SrcProjectManValidator_2", "scm-src-opplugin");
        sb.append(verifyRoleNum(aptMsg, bizRoleMap, context.getAptSchemeObj()));
        sb.append(verifyRoleNum(tecMsg, bizRoleMap, context.getTecSchemeObj()));
        sb.append(verifyRoleNum(bizMsg, bizRoleMap, context.getBizSchemeObj()));
        // Each failing check adds a line ending in a newline. The final newline is trimmed, so two
        // shortfalls give two lines with no empty tail.
        if (StringUtils.isNotBlank(sb.toString())) {
            validatorData.setSucced(false);
            String str = sb.toString();
            if (str.endsWith("\n")) {
                str = str.substring(0, str.length() - 1);
            }
            validatorData.setMessage(str);
        }
    }

    /**
     * Returns an empty builder when the scheme is null, so an absent scheme adds nothing. The
     * encryption result is appended before the opening result.
     */
    private StringBuilder verifyRoleNum(String type, Map<Long, List<DynamicObject>> bizRoleMap, DynamicObject schemeObj) {
        StringBuilder sb = new StringBuilder();
        if (null != schemeObj) {
            StringBuilder sb1 = verifyRoleNum(ResManager.loadKDString("参与加密", "SrcProjectManValidator_3", "scm-src-opplugin"), bizRoleMap,
                    MultiBasedataUtils.getBasedataIdSet(schemeObj, "encryptrole"), schemeObj.getInt("encryptnum"));
            StringBuilder sb2 = verifyRoleNum(ResManager.loadKDString("参与开标", "SrcProjectManValidator_4", "scm-src-opplugin"), bizRoleMap,
                    MultiBasedataUtils.getBasedataIdSet(schemeObj, "openrole"), schemeObj.getInt("opennum"));
            if (sb1.length() > 0) {
                sb.append(type).append(sb1).append('\n');
            }
            if (sb2.length() > 0) {
                sb.append(type).append(sb2).append('\n');
            }
        }
        return sb;
    }

    /**
     * Counts distinct bidder ids across the members of every listed role. For example, roles whose
     * lists hold bidders A,B and B,C give 3, so a required count of 4 fails. A person in two roles
     * counts once, and role ids missing from the map add nobody. An empty role set gives 0, which
     * passes only when the required number is 0 or less.
     */
    private StringBuilder verifyRoleNum(String title, Map<Long, List<DynamicObject>> bizRoleMap, Set<Long> roleIds, int requestNum) {
        List<DynamicObject> memberList = new ArrayList<>();
        for (long roleId : roleIds) {
            List<DynamicObject> roleList = bizRoleMap.get(roleId);
            if (null != roleList && roleList.size() > 0) {
                memberList.addAll(roleList);
            }
        }
        long realNum = 0L;
        if (memberList.size() > 0) {
            realNum = memberList.stream().map(e -> e.getLong("bidder.id")).distinct().count();
        }
        StringBuilder sb = new StringBuilder();
        if (realNum < requestNum) {
            sb.append(title).append(String.format(ResManager.loadKDString("项目成员人数(%1$s), 不符合最低人数要求(%2$s)。", "SrcProjectManValidator_5", "scm-src-opplugin"),
                    realNum, requestNum));
        }
        return sb;
    }
}
