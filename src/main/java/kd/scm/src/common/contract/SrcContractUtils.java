package kd.scm.src.common.contract;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.ResultStatusEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * The contract entries of a decided project: its contract bill (src_contract, sharing the
 * project's id, which a decision shares too) lists in entryentity what each winning supplier is to
 * sign for, one row a won quote (src_purlistf7 of the project with result won): supplier,
 * suppliernumber, package, purlist, qty (the confirmed quantity), price, taxprice, amount,
 * taxamount, srcentryid (the quote).
 */
public class SrcContractUtils {

    private static final String[] COPIED = {"supplier", "package", "purlist", "price", "taxprice", "amount", "taxamount"};

    /** Makes the contract entries of the context's bill's project anew from its won quotes (no contract bill for none). */
    public static void createContractEntry(ExtPluginContext context) {
        long projectId = SrmCommonUtil.getPkValue(context.getBillObj());
        QFilter won = new QFilter("project", "=", projectId).and("result", "=", ResultStatusEnums.WIN.getValue());
        DynamicObject[] quotes = BusinessDataServiceHelper.load("src_purlistf7", "id", won.toArray());
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(projectId, "src_contract");
        // With neither a contract bill nor a winner nothing is written. An existing bill with no
        // winners is still cleared and saved.
        if (contract == null && quotes.length == 0) {
            return;
        }
        if (contract == null) {
            contract = BusinessDataServiceHelper.newDynamicObject("src_contract");
            // The contract takes the project's id as its own, so the load by project id finds it
            // next time.
            contract.set("id", projectId);
            contract.set("project", projectId);
        }
        DynamicObjectCollection rows = contract.getDynamicObjectCollection("entryentity");
        // Rows are rebuilt, not merged, so a quote no longer won loses its row.
        rows.clear();
        for (DynamicObject quote : quotes) {
            DynamicObject row = rows.addNew();
            for (String field : COPIED) {
                row.set(field, quote.get(field));
            }
            row.set("suppliernumber", quote.getString("supplier.number"));
            // The contract quantity is the confirmed quantity, not the quoted one.
            row.set("qty", quote.get("cfmqty"));
            row.set("srcentryid", quote.getPkValue());
        }
        PdsCommonUtils.saveDynamicObjects(contract);
    }

    /** Deletes the contract entries made for the context's bill's project. */
    public static void deleteContractEntry(ExtPluginContext context) {
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(SrmCommonUtil.getPkValue(context.getBillObj()),
                "src_contract");
        if (contract != null) {
            // Only the entries go; the contract bill itself is kept.
            contract.getDynamicObjectCollection("entryentity").clear();
            PdsCommonUtils.saveDynamicObjects(contract);
        }
    }
}
