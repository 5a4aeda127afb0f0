/*
 * Runs the bid change audit plug-in and three contract save plug-ins through RunnerSupport, then
 * checks the rows they write out and the messages they print. The changes() and CONTRACTS data are
 * built from the f7 and line helpers, and change() and contracts() run one plug-in over the chosen
 * bills. AfterChange and NoRowsRefused are reached by the runs under their registered names, so
 * what they read or throw shows up in the assertions.
 */
package kd.scm.src.opplugin;

import static kd.bos.host.RunnerSupport.ref;
import static kd.bos.host.RunnerSupport.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.host.RunnerSupport;
import kd.scm.pds.common.change.HandleEvent;
import kd.scm.pds.common.change.HandleResult;
import kd.scm.pds.common.change.IDataHandleService;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/** The bid change audit (its change framework and batch decision validators) and the contract operations, from the start. */
class SrcBidChangeAndContractTest {

    /** Registered under IDataHandleService_T07: notes on the change bill the share of row 51 it finds stored. */
    public static class AfterChange implements IDataHandleService {
        private static final long serialVersionUID = 1L;

        @Override
        public HandleResult handle(HandleEvent event) {
            // Reading row 51 back from the store, rather than from the event, shows whether the
            // change was already stored when this handler ran.
            event.getObj().set("remark", BusinessDataServiceHelper.loadSingle(51L, "src_purlistf7").getString("orderratio"));
            return new HandleResult();
        }
    }

    /** Registered under ISrcContractSaveExoBeforeHandler: refuses a contract with no rows. */
    public static class NoRowsRefused implements IExtPluginHandler {
        @Override
        public void process(ExtPluginContext context) {
            // Throws instead of failing the context; the save test expects the message prefixed
            // with the contract's billno, as in HT-4:no rows.
            if (context.getBillObj().getDynamicObjectCollection("entryentity").isEmpty()) {
                throw new KDBizException("no rows");
            }
        }
    }

    private static String f7(long id, long project, long purlist, int ratio) {
        // Each row is a won (result 1), confirmed (status C) quote with qty 10, cfmqty 5 and the
        // given share.
        return "{'id':" + id + ",'project':" + ref("src_project", project) + ",'purlist':" + ref("src_purlist", purlist)
                + ",'result':'1','entrystatus':'C','isdiscarded':'0','orderratio':" + ratio + ",'qty':10,'cfmqty':5,'remark':''}";
    }

    /** Change 1 of project 100 (shares 50/50) changes rows 51 and 52; change 2 of project 101 (shares 60/30) row 61. */
    private static String changes(String more) {
        // Template 7, numbered T07, names src_decision_purlist as its business object; decision
        // rows reach f7 rows by srcentryid and their change bill by parentid. Change 1 sets row 51
        // to 70 with cfmqty 7 and a 520-character remark, and row 52 to 30 with cfmqty 3. more
        // goes after the last array, so it begins with a comma, and a repeated
        // src_decision_purlist key in it replaces the first.
        return "{'pds_tplconfig':[{'id':7,'number':'T07','compentry':[{'id':71,'bizobject':'src_decision_purlist'}]}],"
                + "'src_project':[{'id':100},{'id':101}],'src_purlist':[{'id':300,'materialnane':'M1'},{'id':301,'materialnane':'M2'}],"
                + "'src_purlistf7':[" + f7(51, 100, 300, 50) + "," + f7(52, 100, 300, 50) + "," + f7(61, 101, 301, 60) + ","
                + f7(62, 101, 301, 30) + "],'src_bidchange':[{'id':1,'billstatus':'B','project':" + ref("src_project", 100)
                + ",'template':" + ref("pds_tplconfig", 7) + ",'logentry':[{'id':9,'chgcontent':'old'}]},{'id':2,'billstatus':'B',"
                + "'project':" + ref("src_project", 101) + ",'template':" + ref("pds_tplconfig", 7) + "}],"
                + "'src_decision_purlist':[{'id':81,'parentid':1,'entryentity':[{'id':811,'srcentryid':" + ref("src_purlistf7", 51)
                + ",'orderratio':70,'cfmqty':7,'remark':'" + "x".repeat(520) + "'},{'id':812,'srcentryid':" + ref("src_purlistf7", 52)
                + ",'orderratio':30,'cfmqty':3}]},{'id':82,'parentid':2,'entryentity':[{'id':821,'srcentryid':"
                + ref("src_purlistf7", 61) + ",'orderratio':70}]}]" + more + "}";
    }

    private static RunnerSupport change(String data, String ids, String op) throws Exception {
        return RunnerSupport.plugin(data, "src_bidchange", ids, op, SrcBidChangeAuditOp.class);
    }

    @Test
    void auditAppliesTheChangeThenWritesItsLogAndRunsTheTemplatesHandlers() throws Exception {
        RunnerSupport run = change(changes(""), "1", "audit");
        assertTrue(run.output.contains("success: true"), run.output);
        // Row 51 takes 70 from decision row 811, and row 52 takes cfmqty 3 from row 812.
        assertEquals(70, row(run, "src_purlistf7", 51).getIntValue("orderratio"));
        assertEquals(3, row(run, "src_purlistf7", 52).getIntValue("cfmqty"));
        JSONObject bill = row(run, "src_bidchange", 1);
        assertEquals("C", bill.getString("billstatus"));
        // The 70 that AfterChange read shows the change was stored before the template's handlers
        // ran.
        assertEquals("70", bill.getString("remark"));
        JSONArray log = bill.getJSONArray("logentry");
        // Log row 9 is not kept. The audit writes one row per changed f7 row, and the second
        // carries seq 2.
        assertEquals(2, log.size());
        String first = log.getJSONObject(0).getString("chgcontent");
        // The first entry holds a 520-character remark change and is cut to 500 characters. Each
        // entry reads entity（id）： followed by field由“old”改为“new” parts joined by ；.
        assertEquals(500, first.length());
        assertTrue(first.startsWith("src_purlistf7（51）：orderratio由“50”改为“70”；cfmqty由“5”改为“7”；remark由“”改为“xxx"), first);
        assertEquals("src_purlistf7（52）：orderratio由“50”改为“30”；cfmqty由“5”改为“3”", log.getJSONObject(1).getString("chgcontent"));
        assertEquals(2, log.getJSONObject(1).getIntValue("seq"));
    }

    @Test
    void aRefusedChangeCancelsTheAuditAndChangesNothing() throws Exception {
        // Change 2 is refused with a message about M2, the material of purlist 301. Row 61 keeps
        // 60, the bill stays B and no log is written.
        RunnerSupport run = change(changes(""), "2", "audit");
        assertTrue(run.output.contains("message: 标的名称为M2的份额之和必须为100。"), run.output);
        assertEquals(60, row(run, "src_purlistf7", 61).getIntValue("orderratio"));
        assertEquals("B", row(run, "src_bidchange", 2).getString("billstatus"));
        assertNull(row(run, "src_bidchange", 2).getJSONArray("logentry"));
    }

    /**
     * Each case adds or replaces data so one validator refuses change 1: a contract of project 100
     * already has a source list (unaudit), a negotiate bill is not opened, the decision has no
     * rows, or there is no decision. Row 51 keeping 50 shows nothing changed.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "unaudit|,'src_contract':[{'id':5,'billno':'HT-5','project':{'_entity':'src_project','id':100},'entryentity':[{'id':51,'sourcelistno':'SL-1'}]}]|合同“HT-5”已下推生成价目表或货源清单，无法操作。",
        "audit|,'src_negotiatebill':[{'id':5,'project':{'_entity':'src_project','id':100},'isquotebidopen':'0'}]|该项目关联的议价单没有全部开标，请先开标处理后，再提交。",
        "audit|,'src_decision_purlist':[{'id':81,'parentid':1,'entryentity':[]}]|定标分录不能为空。",
        "audit|,'src_decision_purlist':[]|变更单没有变更内容。"})
    void batchDecisionValidatorsRefuseTheChange(String op, String more, String message) throws Exception {
        RunnerSupport run = change(changes(more), "1", op);
        assertTrue(run.output.contains("message: " + message), run.output);
        assertEquals(50, row(run, "src_purlistf7", 51).getIntValue("orderratio"));
    }

    /**
     * seq is the last digit of the id (21 gives 1). A supplierId or material of 0 leaves that
     * reference out, and more must begin with a comma.
     */
    private static String line(long id, String supplier, long supplierId, long material, String due, String more) {
        return "{'id':" + id + ",'seq':" + id % 10 + ",'suppliertype':'" + supplier + "','supplier_id':" + supplierId
                + (supplierId == 0 ? "" : ",'supplier':" + ref("bd_supplier", supplierId))
                + (material == 0 ? "" : ",'material':" + ref("bd_material", material)) + ",'price':10,'duedate':'" + due + "'" + more + "}";
    }

    /** Contract 1 (systype 3, org 1) has two good rows; 2 a past, potential-supplier row and an already generated one; 3 a row with no material. */
    private static final String CONTRACTS = "{'bd_supplier':[{'id':5},{'id':6},{'id':7,'ispotential':true}],"
            + "'bd_materialpurchaseinfo':[{'id':901,'masterid':401,'createorg':1},{'id':902,'masterid':402,'useorg':1}],"
            + "'src_contract':[{'id':1,'billno':'HT-1','billstatus':'A','systype':'3','org':" + ref("bos_org", 1) + ",'entryentity':["
            + line(11, "bd_supplier", 5, 401, "2099-12-31 00:00:00", "") + "," + line(12, "bd_supplier", 6, 402, "2099-12-31 00:00:00", "")
            + "]},{'id':2,'billno':'HT-2','billstatus':'A','systype':'1','org':" + ref("bos_org", 2) + ",'entryentity':["
            + line(21, "bd_supplier", 7, 401, "2001-01-01 00:00:00", "") + ","
            + line(22, "srm_supplier", 0, 402, "2099-12-31 00:00:00", ",'pricelistid':'77'") + "]},"
            + "{'id':3,'billno':'HT-3','billstatus':'A','systype':'3','org':" + ref("bos_org", 1) + ",'entryentity':["
            + line(31, "bd_supplier", 5, 0, "2099-12-31 00:00:00", "") + "]},{'id':4,'billno':'HT-4','billstatus':'A','systype':'3'}]}";

    /**
     * Runs one contract plug-in on save over the listed contracts of CONTRACTS.
     */
    private static RunnerSupport contracts(String ids, Class<?> plugin) throws Exception {
        return RunnerSupport.plugin(CONTRACTS, "src_contract", ids, "save", plugin);
    }

    @Test
    void priceListPushStoresTheFlowsRowsOnTheContractAndStopsWhatItsValidatorChecks() throws Exception {
        // Bill 2 is stopped for its 2001 due date and potential supplier 7, followed by the
        // general message.
        RunnerSupport run = contracts("1,2", SrcContractPriceListOp.class);
        assertTrue(run.output.contains("Error: bill 2: 第1行数据失效日期需大于等于今天，请调整失效日期后再下推。\n"
                + "Error: bill 2: 第1行供应商为潜在供应商。\nError: bill 2: 请维护正式供应商数据后再关联生成采购价目表和货源清单。"), run.output);
        // Index 1 of contract 1 is row 12, supplier 6. The ids and numbers stored on it lead to
        // the isc_pricelist and isc_sourcelist rows the push created.
        JSONObject stored = run.data.getJSONArray("src_contract").getJSONObject(0).getJSONArray("entryentity").getJSONObject(1);
        JSONObject priceList = row(run, "isc_pricelist", stored.getLongValue("pricelistid"));
        assertEquals(priceList.getString("number"), stored.getString("pricelistno"));
        assertEquals(6, priceList.getJSONObject("supplier").getIntValue("id"));
        assertEquals(stored.getString("sourcelistno"), row(run, "isc_sourcelist", stored.getLongValue("sourcelistid")).getString("number"));
        // Contract 3's row has no material, which is reported as info under bill null. Nothing is
        // done and no price list is written.
        RunnerSupport noMaterial = contracts("3", SrcContractPriceListOp.class);
        assertTrue(noMaterial.output.contains("Info: bill null: 第1行物料不能为空。") && noMaterial.output.contains("done: []"), noMaterial.output);
        assertNull(noMaterial.data.getJSONArray("isc_pricelist"));
    }

    @Test
    void easPriceListPushStoresTheSupplierPricesAndStopsWhatItsValidatorChecks() throws Exception {
        // This check also reports row 2, whose pricelistid 77 is already set, and rows 1 and 2,
        // since materials 401 and 402 have purchase info only for org 1 while contract 2 is in org
        // 2.
        RunnerSupport run = contracts("1,2", SrcContractToEasPriceOp.class);
        assertTrue(run.output.contains("Error: bill 2: 第1行供应商为潜在供应商。\nError: bill 2: 先维护正式供应商数据后再关联生成供货价格。\n"
                + "Error: bill 2: 第2行已生成供货价格,无法再次生成。\n"
                + "Error: bill 2: 第1,2行分录物料在物料采购信息中不存在，请先维护物料采购信息再下推供货价格和货源清单。"), run.output);
        // Row 11 is the first row of contract 1, and both generated rows carry its id as
        // contractentry.
        JSONObject stored = run.data.getJSONArray("src_contract").getJSONObject(0).getJSONArray("entryentity").getJSONObject(0);
        assertEquals(11, row(run, "isc_supplierprice", stored.getLongValue("pricelistid")).getIntValue("contractentry"));
        assertEquals(11, row(run, "isc_approvedsupplier", stored.getLongValue("sourcelistid")).getIntValue("contractentry"));
    }

    @Test
    void contractsSavedByTheOutsideSystemAreAuditedAndTheRefusedOnesDeleted() throws Exception {
        // Contract 4 has no entry rows, so NoRowsRefused throws and the contract is deleted.
        // Contract 1 is audited to C and contract 2 stays A.
        RunnerSupport run = contracts("1,2,4", SrcContractSaveByExosysOp.class);
        assertTrue(run.output.contains("message: HT-4:no rows"), run.output);
        assertEquals("C", row(run, "src_contract", 1).getString("billstatus"));
        assertEquals("A", row(run, "src_contract", 2).getString("billstatus"));
        assertNull(row(run, "src_contract", 4));
    }
}
