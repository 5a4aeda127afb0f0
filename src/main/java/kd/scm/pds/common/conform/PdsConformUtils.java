package kd.scm.pds.common.conform;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Budget control of a project's decision: the decided amount may not exceed the project's
 * estimated total (its budget). The control settings are the parameters of the validator's
 * configuration row; "taxtype" chooses the amounts compared: "1" (the default) with tax
 * (sumtaxamount of src_project against the decision's taxamount), "2" without (sumamount against
 * amount).
 */
public class PdsConformUtils {

    /** The parameters (paramkey to paramvalue) of the enabled configuration row that runs the class. */
    public static Map<String, String> getBudgetControlMap(String entityName, String className) {
        Map<String, String> params = new HashMap<>();
        // Only enabled rows for the class count. With none, the map is empty and the defaults
        // apply, so amounts are compared with tax.
        DynamicObject config = BusinessDataServiceHelper.loadSingle(entityName, "paramentry",
                new QFilter("classname", "=", className).and("enable", "=", "1").toArray());
        if (config != null) {
            for (DynamicObject param : config.getDynamicObjectCollection("paramentry")) {
                // When a key appears twice, the last row's value wins.
                params.put(param.getString("paramkey"), param.getString("paramvalue"));
            }
        }
        return params;
    }

    /** The project's estimated total with or without tax, as the settings say; 0 when unset. */
    public static BigDecimal getBudgetAmount(long projectId, Map<String, String> controlMap) {
        DynamicObject project = QueryServiceHelper.queryOne("src_project", "sumamount,sumtaxamount",
                new QFilter("id", "=", projectId).toArray());
        // A missing project gives 0, which budgetVerify treats as having no budget.
        return project == null ? BigDecimal.ZERO
                : project.getBigDecimal(isTaxIncluded(controlMap) ? "sumtaxamount" : "sumamount");
    }

    /** The project's decided amount (the sum over the decision's entry rows), under the amount field compared. */
    public static Map<String, BigDecimal> getDecisionAmount(long projectId, Map<String, String> controlMap) {
        String field = amountField(controlMap);
        // The query yields one row per decision entry row; no rows give 0.
        BigDecimal sum = QueryServiceHelper.query("src_decision", "entryentity." + field,
                new QFilter("id", "=", projectId).toArray()).stream()
                .map(row -> row.getBigDecimal("entryentity." + field)).reduce(BigDecimal.ZERO, BigDecimal::add);
        Map<String, BigDecimal> amounts = new HashMap<>();
        // Keyed by the field compared, so budgetVerify must be given the same settings to find the
        // amount.
        amounts.put(field, sum);
        return amounts;
    }

    /** The message when the decided amount exceeds a set budget; empty when it does not. */
    public static StringBuilder budgetVerify(Map<String, String> controlMap, Map<String, BigDecimal> decisionAmtMap,
            BigDecimal budgetAmount) {
        StringBuilder message = new StringBuilder();
        // A field missing from the map counts as 0, so it never exceeds the budget.
        BigDecimal amount = decisionAmtMap.getOrDefault(amountField(controlMap), BigDecimal.ZERO);
        // A budget of 0 or less means there is no budget to check. An equal amount passes: with
        // budget 100, a decided 100.01 gives the message and 100 does not.
        if (budgetAmount.signum() > 0 && amount.compareTo(budgetAmount) > 0) {
            message.append(String.format(isTaxIncluded(controlMap)
                    ? ResManager.loadKDString("定标含税金额(%1$s)超出项目预估含税总金额(%2$s)。", "PdsConformUtils_0", "scm-pds-common")
                    : ResManager.loadKDString("定标未税金额(%1$s)超出项目预估未税总金额(%2$s)。", "PdsConformUtils_1", "scm-pds-common"),
                    amount.toPlainString(), budgetAmount.toPlainString()));
        }
        return message;
    }

    private static boolean isTaxIncluded(Map<String, String> controlMap) {
        // Any value but "2", including an unset one, means with tax.
        return !"2".equals(controlMap.get("taxtype"));
    }

    private static String amountField(Map<String, String> controlMap) {
        return isTaxIncluded(controlMap) ? "taxamount" : "amount";
    }
}
