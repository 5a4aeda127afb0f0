package kd.scm.pds.common.feemanage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.PayStatusEnums;
import kd.scm.pds.common.enums.ResultStatusEnums;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * The fees of a sourcing project. Its fee configuration (src_paymanage_cfg, sharing the project's
 * id) names the fee way (feeway: C020702 charged by project, C020703 by package, others free), the
 * fee item (feeitem: the document fee, the bid bond, or both) and the amounts (docamount,
 * feeamount; by package the entrypackage rows' packdocamount, packfeeamount). Each invited
 * supplier owes a payment row (src_payment: project, supplier, package, docamount, feeamount,
 * amount, entrystatus of PayStatusEnums, result).
 */
public class FeeManageUtils {

    /**
     * The fee way numbers that charge. Any other feeway.number means the project is free.
     */
    private static final String PROJECT_FEE = "C020702";
    private static final String PACKAGE_FEE = "C020703";
    /** The fee items the fee configuration knows: the document fee only, the bid bond only. */
    private static final String DOC_FEE_ITEM = "775219867547625472";
    private static final String BOND_ITEM = "775220031326809088";

    /** Whether the bill's project (sharing its id) charges fees: by project or by package. */
    public static boolean isNeedHandlePaypment(DynamicObject projectObj) {
        // The configuration shares the project's id, so it is queried by the project's key. No
        // configuration means no fees.
        return feeWay(QueryServiceHelper.queryOne("src_paymanage_cfg", "feeway.number",
                new QFilter("id", "=", SrmCommonUtil.getPkValue(projectObj)).toArray())) != null;
    }

    /**
     * Makes the payment rows, to pay, that the project's invited suppliers (src_supplierinvite,
     * billid the project, isinvite) do not have yet: one a supplier charged by project; charged by
     * package, one for each configured package (only the supplier's own, when it is invited for one).
     */
    public static void createPaymentEntry(long projectId) {
        // Loaded by the project id, which the configuration shares. A missing configuration gives
        // null, which feeWay treats as free.
        DynamicObject cfg = BusinessDataServiceHelper.loadSingle(projectId, "src_paymanage_cfg");
        String feeWay = feeWay(cfg);
        if (feeWay == null) {
            return;
        }
        List<DynamicObject> payments = new ArrayList<>();
        // Only suppliers that are still marked as invited are charged.
        QFilter invited = new QFilter("billid", "=", projectId).and("isinvite", "=", true);
        for (DynamicObject invite : BusinessDataServiceHelper.load("src_supplierinvite", "supplier,package", invited.toArray())) {
            // This is 0 when the invite names no package, and the supplier then owes for every
            // configured package.
            long packageId = invite.getLong("package.id");
            // When charged by project, the configuration itself is the one fee source. When
            // charged by package, its entrypackage rows are.
            List<DynamicObject> fees = PROJECT_FEE.equals(feeWay) ? Collections.singletonList(cfg) : new ArrayList<>();
            if (PACKAGE_FEE.equals(feeWay)) {
                cfg.getDynamicObjectCollection("entrypackage").stream()
                        .filter(row -> packageId == 0 || row.getLong("package.id") == packageId).forEach(fees::add);
            }
            for (DynamicObject fee : fees) {
                QFilter owed = new QFilter("project", "=", projectId).and("supplier", "=", invite.getLong("supplier.id"))
                        .and("package", "=", fee == cfg ? packageId : fee.getLong("package.id"));
                if (QueryServiceHelper.exists("src_payment", owed.toArray())) {
                    continue;
                }
                // Project amounts sit on the configuration as docamount and feeamount. Package
                // rows carry them as packdocamount and packfeeamount.
                String prefix = fee == cfg ? "" : "pack";
                String item = cfg.getString("feeitem.id");
                // A bond-only item zeroes the document fee, and a document-only item zeroes the
                // bond. Any other item charges both, so a fee of 200 and a bond of 5000 give an
                // amount of 5200.
                BigDecimal doc = BOND_ITEM.equals(item) ? BigDecimal.ZERO : fee.getBigDecimal(prefix + "docamount");
                BigDecimal bond = DOC_FEE_ITEM.equals(item) ? BigDecimal.ZERO : fee.getBigDecimal(prefix + "feeamount");
                DynamicObject payment = BusinessDataServiceHelper.newDynamicObject("src_payment");
                payment.set("project", projectId);
                payment.set("supplier", invite.get("supplier"));
                payment.set("package", fee == cfg ? invite.get("package") : fee.get("package"));
                payment.set("feeitem", cfg.get("feeitem"));
                payment.set("docamount", doc);
                payment.set("feeamount", bond);
                payment.set("amount", doc.add(bond));
                payment.set("entrystatus", PayStatusEnums.NOPAY.getValue());
                payments.add(payment);
            }
        }
        PdsCommonUtils.saveDynamicObjects(payments);
    }

    /** Deletes the project's payment rows that are still to pay; paid ones stay. */
    public static void deletePaymentEntry(long projectId) {
        // Only rows still to pay are deleted, so a supplier that paid keeps its row, and
        // createPaymentEntry skips that supplier on a rerun.
        DeleteServiceHelper.delete("src_payment", new QFilter("project", "=", projectId)
                .and("entrystatus", "=", PayStatusEnums.NOPAY.getValue()).toArray());
    }

    /**
     * After the decision, gives back what is left of the fees: the bid bond (feeamount) of each
     * confirmed payment of a supplier that has not won (on the payment's package) is returned.
     */
    public static void giveBackSurplus(long projectId) {
        // Only confirmed payments qualify for a return. Unconfirmed ones are left as they are.
        DynamicObject[] payments = BusinessDataServiceHelper.load("src_payment", "id", new QFilter("project", "=",
                projectId).and("entrystatus", "=", PayStatusEnums.CONFIRMED.getValue()).toArray());
        List<DynamicObject> returned = new ArrayList<>();
        for (DynamicObject payment : payments) {
            // Winners keep their bond and stay CONFIRMED. Only suppliers that did not win become
            // RETURNED.
            if (!isWinner(projectId, payment)) {
                payment.set("entrystatus", PayStatusEnums.RETURNED.getValue());
                // Only the bond is returned, not the document fee, so a payment of 200 plus 5000
                // returns 5000.
                payment.set("returnamount", payment.getBigDecimal("feeamount"));
                payment.set("returndate", TimeServiceHelper.now());
                returned.add(payment);
            }
        }
        PdsCommonUtils.saveDynamicObjects(returned);
    }

    /** Gives each payment row of the project its supplier's result: won or lost (see ResultStatusEnums). */
    public static void updatePaymentResult(long projectId) {
        // Every payment row of the project gets a result, whatever its status.
        DynamicObject[] payments = BusinessDataServiceHelper.load("src_payment", "id",
                new QFilter("project", "=", projectId).toArray());
        for (DynamicObject payment : payments) {
            // Anything that is not a win is recorded as LOSE, including suppliers that were not
            // recommended or failed the qualification review.
            payment.set("result", isWinner(projectId, payment) ? ResultStatusEnums.WIN.getValue()
                    : ResultStatusEnums.LOSE.getValue());
        }
        PdsCommonUtils.saveDynamicObjects(payments);
    }

    /** The fee way number of the fee configuration when it charges; null when it is free or there is none. */
    private static String feeWay(DynamicObject cfg) {
        String feeWay = cfg == null ? null : cfg.getString("feeway.number");
        // Any other fee way, or none, reads as free and gives null.
        return PROJECT_FEE.equals(feeWay) || PACKAGE_FEE.equals(feeWay) ? feeWay : null;
    }

    /** Whether the payment's supplier won a quote of the project (src_purlistf7), on the payment's package if it has one. */
    private static boolean isWinner(long projectId, DynamicObject payment) {
        QFilter won = new QFilter("project", "=", projectId).and("supplier", "=", payment.getLong("supplier.id"))
                .and("result", "=", ResultStatusEnums.WIN.getValue());
        // A package payment needs a win on that package. A project payment, with package 0, counts
        // a win on any package.
        if (payment.getLong("package.id") != 0) {
            won.and("package", "=", payment.getLong("package.id"));
        }
        return QueryServiceHelper.exists("src_purlistf7", won.toArray());
    }
}
