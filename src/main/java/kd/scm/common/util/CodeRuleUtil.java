package kd.scm.common.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * Numbers from an entity's code rule, given by the host's numbering service.
 */
public class CodeRuleUtil {

    /** The next number of the entity's code rule; an exception when it has none. */
    public static String getCodeRule(String entityKey) {
        // No bill object or organisation is passed, so only the entity's rule decides the number.
        String number = CodeRuleServiceHelper.getNumber(entityKey, null, null);
        // Null means the entity has no code rule; the message names the entity key.
        if (number == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s没有编码规则。", "CodeRuleUtil_0",
                    "scm-common"), entityKey));
        }
        return number;
    }
}
