package kd.scm.src.common.negopen;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.ProcessStatusEnums;
import kd.scm.pds.common.enums.SrcNegotiatetypeEnums;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * A negotiation round (src_negotiatebill: project, turns, negotiatetype, bizstatus,
 * isquotebidopen; entryentity rows of supplier, package, purlist, price, taxprice). Online, its
 * audit asks each supplier of its rows for a new quote (tnd_quotebill: project, turns, supplier,
 * billstatus; entryentity rows of purlist, package, price, taxprice) and the negotiation is in
 * process; opening takes the audited quotes. Offline, its rows are the negotiated results, opened
 * on its audit. Opening gives the project's quotes (src_purlistf7 of the project, supplier and
 * purlist) the negotiated prices and records each in an opening detail (src_negopendetail, billid
 * the negotiation); the negotiation is then processed.
 */
public class SrcNegOpenFacade {

    /** The business status of the negotiation on its audit: processed offline, in process online. */
    public static void updateNegBizStatus(DynamicObject negBillObj) {
        // Offline rows are already the results, so audit finishes the negotiation; online it waits
        // for quotes.
        negBillObj.set("bizstatus", isOffline(negBillObj) ? ProcessStatusEnums.PROCESSED.getValue()
                : ProcessStatusEnums.PROCESSING.getValue());
        PdsCommonUtils.saveDynamicObjects(negBillObj);
    }

    /** Audit of an online negotiation: a quote bill to fill for each of its suppliers that has none for the round. */
    public static void negAuditHandle(DynamicObject negBillObj) {
        long projectId = negBillObj.getLong("project.id");
        String turns = negBillObj.getString("turns");
        List<DynamicObject> quotes = new ArrayList<>();
        Set<Long> suppliers = new HashSet<>();
        for (DynamicObject row : negBillObj.getDynamicObjectCollection("entryentity")) {
            long supplierId = row.getLong("supplier.id");
            // own finds every quote of the supplier in the project; round also requires this
            // turn's quote bill.
            QFilter own = new QFilter("project", "=", projectId).and("supplier", "=", supplierId);
            QFilter round = new QFilter("project", "=", projectId).and("supplier", "=", supplierId).and("turns", "=", turns);
            // A supplier with several rows gets one quote bill. A supplier that already has one
            // for the turn gets none, so auditing again adds no duplicates.
            if (!suppliers.add(supplierId) || QueryServiceHelper.exists("tnd_quotebill", round.toArray())) {
                continue;
            }
            DynamicObject quote = BusinessDataServiceHelper.newDynamicObject("tnd_quotebill");
            quote.set("project", negBillObj.get("project"));
            quote.set("turns", turns);
            quote.set("supplier", row.get("supplier"));
            // The quote starts as saved; opening takes only audited quote bills.
            quote.set("billstatus", BillStatusEnum.SAVE.getVal());
            // Quote rows start from all the supplier's current quotes in the project, with their
            // present prices.
            for (DynamicObject item : BusinessDataServiceHelper.load("src_purlistf7", "purlist", own.toArray())) {
                DynamicObject quoteRow = quote.getDynamicObjectCollection("entryentity").addNew();
                for (String field : new String[] {"purlist", "package", "price", "taxprice"}) {
                    quoteRow.set(field, item.get(field));
                }
            }
            quotes.add(quote);
        }
        // The new quote bills are saved together after the loop.
        PdsCommonUtils.saveDynamicObjects(quotes);
        // The round stays unopened until negOpenHandle.
        negBillObj.set("isquotebidopen", "0");
        updateNegBizStatus(negBillObj);
    }

    /**
     * Opens the negotiation: the project's quotes take the negotiated prices, the suppliers are
     * marked negotiated (src_bidopensupplier.isnegotiate), the negotiation is opened and processed.
     */
    public static void negOpenHandle(DynamicObject negBillObj) {
        long projectId = negBillObj.getLong("project.id");
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject row : negotiatedRows(negBillObj)) {
            // A negotiated row reprices every quote of that supplier and item in the project.
            QFilter quoteFilter = new QFilter("project", "=", projectId).and("supplier", "=", row.getLong("supplier.id"))
                    .and("purlist", "=", row.getLong("purlist.id"));
            for (DynamicObject quote : BusinessDataServiceHelper.load("src_purlistf7", "price,taxprice", quoteFilter.toArray())) {
                quote.set("price", row.get("price"));
                quote.set("taxprice", row.get("taxprice"));
                // The quote records the round its price came from.
                quote.set("turns", negBillObj.getString("turns"));
                changed.add(quote);
            }
            // Opening suppliers are found by billid equal to the project's id.
            QFilter supplierFilter = new QFilter("billid", "=", projectId).and("supplier", "=", row.getLong("supplier.id"));
            for (DynamicObject supplier : BusinessDataServiceHelper.load("src_bidopensupplier", "isnegotiate",
                    supplierFilter.toArray())) {
                supplier.set("isnegotiate", "1");
                changed.add(supplier);
            }
        }
        // Quotes and suppliers are saved in one call before the negotiation is marked opened.
        PdsCommonUtils.saveDynamicObjects(changed);
        negBillObj.set("isquotebidopen", "1");
        negBillObj.set("bizstatus", ProcessStatusEnums.PROCESSED.getValue());
        PdsCommonUtils.saveDynamicObjects(negBillObj);
    }

    /** Records the negotiation's opening: one detail a negotiated price, in place of any recorded before. */
    public static void negDetailsHandle(DynamicObject negBillObj) {
        long billId = SrmCommonUtil.getPkValue(negBillObj);
        // Earlier details of this negotiation are deleted first, so opening again replaces them.
        DeleteServiceHelper.delete("src_negopendetail", new QFilter("billid", "=", billId).toArray());
        List<DynamicObject> details = new ArrayList<>();
        for (DynamicObject row : negotiatedRows(negBillObj)) {
            DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("src_negopendetail");
            detail.set("billid", billId);
            detail.set("project", negBillObj.get("project"));
            detail.set("turns", negBillObj.getString("turns"));
            for (String field : new String[] {"supplier", "package", "purlist", "price", "taxprice"}) {
                detail.set(field, row.get(field));
            }
            // Each detail records the current user and time as opener and date.
            detail.set("openuser", RequestContext.get().getCurrUserId());
            detail.set("opendate", TimeServiceHelper.now());
            details.add(detail);
        }
        PdsCommonUtils.saveDynamicObjects(details);
    }

    /**
     * Unaudit: the round's quote bills not yet audited and the opening details go; the negotiation
     * is not opened and not started again.
     */
    public static void negUnAuditHandle(DynamicObject negBillObj) {
        // Audited quote bills of the round are kept; only those not yet audited are deleted.
        QFilter quotes = new QFilter("project", "=", negBillObj.getLong("project.id"))
                .and("turns", "=", negBillObj.getString("turns"))
                .and("billstatus", "!=", BillStatusEnum.AUDIT.getVal());
        DeleteServiceHelper.delete("tnd_quotebill", quotes.toArray());
        DeleteServiceHelper.delete("src_negopendetail",
                new QFilter("billid", "=", SrmCommonUtil.getPkValue(negBillObj)).toArray());
        negBillObj.set("isquotebidopen", "0");
        // Unaudit returns the negotiation to not started, whatever its status was.
        negBillObj.set("bizstatus", ProcessStatusEnums.NOTSTARTED.getValue());
        PdsCommonUtils.saveDynamicObjects(negBillObj);
    }

    private static boolean isOffline(DynamicObject negBillObj) {
        String type = negBillObj.getString("negotiatetype");
        return SrcNegotiatetypeEnums.OFFLINE_PURLIST.getValue().equals(type)
                || SrcNegotiatetypeEnums.OFFLINE_PACKAGE.getValue().equals(type);
    }

    /**
     * The negotiated prices: offline the negotiation's rows; online the rows of the round's
     * audited quote bills, each with its bill's supplier.
     */
    private static List<DynamicObject> negotiatedRows(DynamicObject negBillObj) {
        List<DynamicObject> rows = new ArrayList<>();
        if (isOffline(negBillObj)) {
            // Offline, the negotiation's own rows are the results.
            rows.addAll(negBillObj.getDynamicObjectCollection("entryentity"));
            return rows;
        }
        QFilter audited = new QFilter("project", "=", negBillObj.getLong("project.id"))
                .and("turns", "=", negBillObj.getString("turns"))
                .and("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        for (DynamicObject quote : BusinessDataServiceHelper.load("tnd_quotebill", "supplier,entryentity", audited.toArray())) {
            for (DynamicObject row : quote.getDynamicObjectCollection("entryentity")) {
                // Quote rows carry no supplier, so their bill's supplier is set on each. These
                // loaded rows are not saved here.
                row.set("supplier", quote.get("supplier"));
                rows.add(row);
            }
        }
        return rows;
    }
}
