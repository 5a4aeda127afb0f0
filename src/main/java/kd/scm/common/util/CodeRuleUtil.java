package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Numbers from an entity's code rule (bos_coderule: bizobject, the entity's number; prefix;
 * length, the serial's digits; lastserial, the serial last given).
 */
public class CodeRuleUtil {

    /** The next number of the entity's code rule (the rule keeps it as given); an exception when it has none. */
    public static String getCodeRule(String entityKey) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("bos_coderule", "id,prefix,length,lastserial",
                new QFilter("bizobject", "=", entityKey).toArray());
        if (rule == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s没有编码规则。", "CodeRuleUtil_0",
                    "scm-common"), entityKey));
        }
        long serial = rule.getLong("lastserial") + 1;
        rule.set("lastserial", serial);
        SaveServiceHelper.save(new DynamicObject[] {rule});
        String prefix = rule.getString("prefix") == null ? "" : rule.getString("prefix");
        return prefix + String.format("%0" + Math.max(1, rule.getInt("length")) + "d", serial);
    }
}
