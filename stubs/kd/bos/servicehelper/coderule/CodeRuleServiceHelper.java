package kd.bos.servicehelper.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the host platform's numbering (code rule) service. An entity's rule is its
 * bos_coderule row (bizobject, the entity's number; prefix; length, the serial's digits;
 * lastserial, the serial last given; enable, unless it is false); a number is the prefix and the
 * next serial.
 */
public class CodeRuleServiceHelper {

    /** The entity's enabled rule, or null when it has none. */
    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, String orgId) {
        DynamicObject rule = rule(entityNumber);
        return rule == null ? null : new CodeRuleInfo(rule.getPkValue());
    }

    /** The next number of the entity's enabled rule (the rule keeps it as given); null when it has none. */
    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        DynamicObject rule = rule(entityNumber);
        if (rule == null) {
            return null;
        }
        long serial = rule.getLong("lastserial") + 1;
        rule.set("lastserial", serial);
        SaveServiceHelper.save(new DynamicObject[] {rule});
        String prefix = rule.getString("prefix") == null ? "" : rule.getString("prefix");
        return prefix + String.format("%0" + Math.max(1, rule.getInt("length")) + "d", serial);
    }

    private static DynamicObject rule(String entityNumber) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("bos_coderule", "id,prefix,length,lastserial,enable",
                new QFilter("bizobject", "=", entityNumber).toArray());
        return rule == null || rule.get("enable") != null && !rule.getBoolean("enable") ? null : rule;
    }
}
