package kd.bos.host.service;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Part of the host platform's stand-in: the replacement of the integration platform's flow service
 * (IscFlowService, reached through DispatchServiceHelper), which carries sourcing contracts into
 * the price lists and source lists of an outside system. execute(flow, inputs) runs the named flow
 * on the contracts (src_contract ids) it is handed: each row of their entry (entryentity) is
 * stored as a row of each of the flow's targets (its material, supplier, prices, quantity and due
 * date, the contract and the row's id), unless it names no material or no supplier. The answer is
 * {"output": {"resResultMap": {row id: {key: value}}}}: per target, status "200" with the stored
 * row's number and id, or status "400" with the error, under the keys that flow answers with.
 */
public class IscFlowService {

    /** Per flow, its targets: entity, then the answer's keys of status, number (none: ""), id, error. */
    private static final Map<String, String[][]> FLOWS = new HashMap<>();
    private static final String[] FIELDS = {"material", "supplier", "price", "taxprice", "qty", "duedate"};

    static {
        FLOWS.put("KD_SRM_SRC_CONTRACT_TO_SUPPRICE(XK)", new String[][] {
                {"isc_pricelist", "status", "number", "prEntryId", "error"},
                {"isc_sourcelist", "status_Catalog", "number_Catalog", "entryId_Catalog", "error_Catalog"}});
        FLOWS.put("KD_SRM_SRC_CONTRACT_TO_PRICELIST(EAS)", new String[][] {
                {"isc_supplierprice", "status", "", "supplierPriceId", "error"},
                {"isc_approvedsupplier", "status", "", "approvedSupplierId", "error"}});
    }

    public static Map<String, Object> execute(String flowNumber, List<Object> inputs) {
        String[][] targets = FLOWS.get(flowNumber);
        if (targets == null) {
            throw new KDBizException("no flow " + flowNumber);
        }
        LinkedHashMap<String, Object> resResultMap = new LinkedHashMap<>();
        for (Object contractId : inputs) {
            DynamicObject contract = BusinessDataServiceHelper.loadSingle(contractId, "src_contract");
            for (DynamicObject row : contract == null ? List.<DynamicObject>of()
                    : contract.getDynamicObjectCollection("entryentity")) {
                String error = row.getLong("material.id") == 0L ? "物料不能为空。"
                        : row.getLong("supplier_id") == 0L ? "供应商不能为空。" : null;
                LinkedHashMap<String, String> infos = new LinkedHashMap<>();
                for (String[] target : targets) {
                    if (error != null) {
                        infos.put(target[1], "400");
                        infos.put(target[4], error);
                        continue;
                    }
                    DynamicObject stored = BusinessDataServiceHelper.newDynamicObject(target[0]);
                    long id = ID.genLongId();
                    stored.set("id", id);
                    stored.set("number", target[0].substring(4).toUpperCase() + "-" + id);
                    for (String field : FIELDS) {
                        stored.set(field, row.get(field));
                    }
                    stored.set("contract", contract);
                    stored.set("contractentry", row.getPkValue());
                    SaveServiceHelper.save(new DynamicObject[] {stored});
                    infos.put(target[1], "200");
                    if (!target[2].isEmpty()) {
                        infos.put(target[2], stored.getString("number"));
                    }
                    infos.put(target[3], String.valueOf(id));
                }
                resResultMap.put(row.getString("id"), infos);
            }
        }
        LinkedHashMap<String, Object> output = new LinkedHashMap<>();
        output.put("resResultMap", resResultMap);
        Map<String, Object> result = new HashMap<>();
        result.put("output", output);
        return result;
    }
}
