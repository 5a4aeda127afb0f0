/*
 * Runs the sourcing decision, negotiation, payment-management and place-on-file operation plug-ins
 * end to end through RunnerSupport.plugin. Each run gets a JSON data set keyed by entity name, and
 * the test reads rows back by id with row. Several tests chain runs: the data an audit leaves is
 * serialised with toJSONString and passed to the next unaudit or opening run, so later assertions
 * depend on what the earlier run wrote. The tests check both the rows a run changes and the
 * messages it prints for the bills it refuses.
 */
package kd.scm.src.opplugin;

import static kd.bos.host.RunnerSupport.plugin;
import static kd.bos.host.RunnerSupport.ref;
import static kd.bos.host.RunnerSupport.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.RunnerSupport;
import kd.scm.src.opplugin.validator.SrcDecisionSubmitValidator;

/** The decision's, negotiation's and payment management's operations run from the start. */
class SrcDecisionNegotiatePayTest {

    /** A quote row of project 1 for item 101. */
    private static String quote(int id, int supplier, String price, String taxprice, String more) {
        // The row belongs to project 1 and item 101, with quantity 10 and entry status C. `more`
        // is spliced in raw just before the closing brace, so it must be empty or start with a
        // comma, as in ",'result':'1'".
        return "{'id':" + id + ",'project':1,'supplier':" + ref("bd_supplier", supplier) + ",'purlist':101,'qty':10,"
                + "'entrystatus':'C','price':" + price + ",'taxprice':" + taxprice + more + "}";
    }

    @Test
    void calculateRanksTheStoredQuotesAndStopsAProjectWithoutQuotes() throws Exception {
        // Decisions and projects 1 and 2 pair by id. Project 1 has two quotes: supplier 1 at
        // taxprice 113 and supplier 2 at 101.7. Project 2 has a business-opened package but no
        // quote rows.
        String data = "{'src_project':[{'id':1,'openstatus':'D'},{'id':2}],'src_bidopenpackage':[{'id':5,'billid':2,'isbizopen':'1'}],"
                + "'src_decision':[{'id':1,'openstatus':'D'},{'id':2}],"
                + "'src_purlistf7':[" + quote(11, 1, "100", "113", "") + "," + quote(12, 2, "90", "101.7", "") + "]}";
        RunnerSupport run = plugin(data, "src_decision", "1,2", "recalculate", SrcDecisionCalculateOp.class);
        // The no-quote message comes from the second bill, and bill 1 is still calculated.
        assertTrue(run.output.contains("message: 项目没有已报价的标的，不能进行综合计算。"), run.output);
        // Project 2's open status moves to C although its calculation is refused.
        assertEquals("C", row(run, "src_project", 2).getString("openstatus"));
        // Supplier 1's taxprice of 113 is higher than 101.7, so it ranks second.
        assertEquals(2, row(run, "src_purlistf7", 11).getIntValue("rank"));
        JSONObject winner = row(run, "src_purlistf7", 12);
        // Result "1" marks the winner, and its confirmed quantity takes the full quoted quantity
        // of 10.
        assertEquals("1", winner.getString("result"));
        assertEquals(0, winner.getBigDecimal("cfmqty").compareTo(java.math.BigDecimal.TEN));
        // The sum is 1017 = 101.7 × 10, the winner's taxprice times its confirmed quantity.
        // compareTo ignores scale, so 1017.0 also passes.
        assertEquals(0, row(run, "src_decision", 1).getBigDecimal("sumtaxamount").compareTo(new java.math.BigDecimal("1017")));
    }

    @Test
    void submitIsStoppedWhileTheBusinessOpeningIsNotAudited() throws Exception {
        // Each project gets one main-flow entry whose business object is src_compare and which has
        // no subflows. %d fills in the entry id.
        String flow = "'entrymainflow':[{'id':%d,'bizobject':'src_compare','entrysubflow':[]}]";
        // Project 1's compare bill is audited (C) and project 2's is only submitted (B), so only
        // decision 2 should be blocked.
        String data = "{'src_project':[{'id':1," + String.format(flow, 11) + "},{'id':2," + String.format(flow, 21) + "}],"
                + "'src_compare':[{'id':1,'billstatus':'C'},{'id':2,'billstatus':'B'}],"
                + "'src_decision':[{'id':1,'billstatus':'A'},{'id':2,'billstatus':'A'}]}";
        // The validator is attached by class name through the --validator option, next to the
        // submit plug-in.
        RunnerSupport run = plugin(data, "src_decision", "1,2", "submit", SrcProjectBaseSubOp.class,
                "--validator", SrcDecisionSubmitValidator.class.getName());
        assertTrue(run.output.contains("Error: bill 2: 开商务标单据未审核, 不允许提交。"), run.output);
        // Decision 1 passes validation and moves from A to B, while the refused decision 2 keeps
        // A.
        assertEquals("B", row(run, "src_decision", 1).getString("billstatus"));
        assertEquals("A", row(run, "src_decision", 2).getString("billstatus"));
    }

    @Test
    void auditSignsTheWinnersReturnsTheLosersBondsAndUnauditTakesTheContractBack() throws Exception {
        // The payment template fills in the id, the supplier and the entry status. Every payment
        // row has a fee amount of 50 on project 1.
        String payment = "{'id':%d,'project':1,'supplier':%d,'entrystatus':'%s','feeamount':50}";
        // Only decision 1 has a fee way (C020702). Supplier 1 wins with confirmed quantity 10, and
        // supplier 2 has result 3. Payment 33 belongs to supplier 3 at status A. Default-value log
        // 1 is for project 1 and log 2 for project 3.
        String data = "{'bd_feeway':[{'id':1,'number':'C020702'}],'bd_supplier':[{'id':1,'number':'S1'},{'id':2,'number':'S2'}],"
                + "'src_project':[{'id':1,'openstatus':'A'},{'id':2,'openstatus':'A'}],"
                + "'src_bidopenpackage':[{'id':5,'billid':1,'istecopen':'1','isbizopen':'1'}],"
                + "'src_decision':[{'id':1,'billstatus':'B','feeway':" + ref("bd_feeway", 1) + "},{'id':2,'billstatus':'B'}],"
                + "'src_purlistf7':[" + quote(11, 1, "100", "113", ",'result':'1','cfmqty':10") + ","
                + quote(12, 2, "90", "101.7", ",'result':'3'") + "],"
                + "'src_payment':[" + String.format(payment, 31, 1, "C") + "," + String.format(payment, 32, 2, "C") + ","
                + String.format(payment, 33, 3, "A") + "],"
                + "'src_defaultvaluelog':[{'id':1,'project':1},{'id':2,'project':3}]}";
        RunnerSupport run = plugin(data, "src_decision", "1,2", "audit", SrcDecisionAuditOp.class);
        assertEquals("1", row(run, "src_decision", 1).getString("isneedinvite"));
        // Project 1's open status goes from A to D.
        assertEquals("D", row(run, "src_project", 1).getString("openstatus"));
        // Decision 1's contract gets exactly one entry, the winning supplier S1. The loser does
        // not appear.
        JSONArray contract = row(run, "src_contract", 1).getJSONArray("entryentity");
        assertEquals(1, contract.size());
        assertEquals("S1", contract.getJSONObject(0).getString("suppliernumber"));
        // Decision 2 has no quote rows, so no contract is made for it.
        assertNull(row(run, "src_contract", 2));
        // The winner's payment stays C with result 1. The loser's payment becomes D with result 3,
        // and its return amount equals its fee amount of 50.
        assertEquals("C1", row(run, "src_payment", 31).getString("entrystatus") + row(run, "src_payment", 31).getString("result"));
        assertEquals("D3", row(run, "src_payment", 32).getString("entrystatus") + row(run, "src_payment", 32).getString("result"));
        assertEquals(50, row(run, "src_payment", 32).getIntValue("returnamount"));
        // Payment 33, for a supplier with no quote and at status A, is left untouched.
        assertEquals("A", row(run, "src_payment", 33).getString("entrystatus"));
        // Project 1's default-value log row is deleted.
        assertNull(row(run, "src_defaultvaluelog", 1));
        // Unaudit runs on the audited data, for decision 1 only.
        RunnerSupport back = plugin(run.data.toJSONString(), "src_decision", "1", "unaudit", SrcDecisionUnAuditOp.class);
        // The contract row stays, but its entries are emptied.
        assertTrue(row(back, "src_contract", 1).getJSONArray("entryentity").isEmpty());
        assertNull(row(back, "src_decision", 1).getString("isneedinvite"));
        assertEquals("A", row(back, "src_decision", 1).getString("billstatus"));
    }

    @Test
    void negotiationStatusMovesThroughAuditOpeningAndUnaudit() throws Exception {
        // Negotiation bill 1 is turn 1, type 2, and carries its own prices for supplier 1. Bill 2
        // is turn 2, type 1, and only names supplier 2. Bid-opening supplier 7 starts as not
        // negotiated.
        String data = "{'src_project':[{'id':1}],'bd_supplier':[{'id':1},{'id':2}],"
                + "'src_bidopensupplier':[{'id':7,'billid':1,'supplier':1,'isnegotiate':'0'}],"
                + "'src_purlistf7':[" + quote(11, 1, "100", "113", "") + "," + quote(12, 2, "90", "101.7", "") + "],"
                + "'src_negotiatebill':[{'id':1,'project':" + ref("src_project", 1) + ",'turns':'1','negotiatetype':'2',"
                + "'billstatus':'B','entryentity':[{'id':81,'supplier':1,'purlist':101,'price':95,'taxprice':107.35}]},"
                + "{'id':2,'project':" + ref("src_project", 1) + ",'turns':'2','negotiatetype':'1','billstatus':'B',"
                + "'entryentity':[{'id':91,'supplier':" + ref("bd_supplier", 2) + "}]}]}";
        RunnerSupport run = plugin(data, "src_negotiatebill", "1,2", "audit", SrcNegotiateAuditOp.class);
        // Bill 1 is finished at audit: its bizstatus becomes C and it is marked opened.
        assertEquals("C1", row(run, "src_negotiatebill", 1).getString("bizstatus") + row(run, "src_negotiatebill", 1).getString("isquotebidopen"));
        // Quote 11 takes the price 95 from negotiation entry 81.
        assertEquals(95, row(run, "src_purlistf7", 11).getIntValue("price"));
        assertEquals("1", row(run, "src_bidopensupplier", 7).getString("isnegotiate"));
        // Opening bill 1 writes one open-detail row.
        assertEquals(1, run.data.getJSONArray("src_negopendetail").size());
        // Bill 2 waits for a requote: it stays at B, unopened, and a tnd_quotebill for turn 2 is
        // created.
        assertEquals("B0", row(run, "src_negotiatebill", 2).getString("bizstatus") + row(run, "src_negotiatebill", 2).getString("isquotebidopen"));
        JSONObject asked = run.data.getJSONArray("tnd_quotebill").getJSONObject(0);
        assertEquals("2", asked.getString("turns"));
        // the supplier quotes again and its quote is audited; then the round is opened
        asked.put("billstatus", "C");
        asked.getJSONArray("entryentity").getJSONObject(0).put("taxprice", 99);
        // negopen opens bill 2's round now that its quote bill is audited.
        RunnerSupport open = plugin(run.data.toJSONString(), "src_negotiatebill", "2", "negopen", SrcNegotiateAuditOp.class);
        assertEquals("C1", row(open, "src_negotiatebill", 2).getString("bizstatus") + row(open, "src_negotiatebill", 2).getString("isquotebidopen"));
        // Supplier 2's quote 12 takes taxprice 99 from the audited quote bill.
        assertEquals(99, row(open, "src_purlistf7", 12).getIntValue("taxprice"));
        RunnerSupport back = plugin(open.data.toJSONString(), "src_negotiatebill", "1", "unaudit", SrcNegotiateUnAuditOp.class);
        // Unaudit resets bill 1 to bizstatus A, not opened (0), and billstatus A.
        assertEquals("A0A", row(back, "src_negotiatebill", 1).getString("bizstatus") + row(back, "src_negotiatebill", 1).getString("isquotebidopen")
                + row(back, "src_negotiatebill", 1).getString("billstatus"));
        // One open-detail row is still there after the unaudit.
        assertEquals(1, back.data.getJSONArray("src_negopendetail").size());
    }

    @Test
    void paymentRowsAreMadeOnAuditAndUnauditIsRefusedOncePaid() throws Exception {
        // Project 1 is in progress (B) and project 2 is done (D). Config 1 has a document amount
        // of 100. Only supplier 1 is invited.
        String data = "{'bd_feeway':[{'id':1,'number':'C020702'}],'pds_feeitem':[{'id':775219867547625472}],"
                + "'src_project':[{'id':1,'bizstatus':'B'},{'id':2,'bizstatus':'D'}],"
                + "'src_paymanage_cfg':[{'id':1,'feeway':" + ref("bd_feeway", 1) + ",'feeitem':" + ref("pds_feeitem", 775219867547625472L)
                + ",'docamount':100,'feeamount':500},{'id':2,'feeway':" + ref("bd_feeway", 1) + "}],"
                + "'src_supplierinvite':[{'id':1,'billid':1,'supplier':1,'isinvite':true},{'id':2,'billid':1,'supplier':2,'isinvite':false}],"
                + "'src_paymanage':[{'id':1,'billstatus':'B'},{'id':2,'billstatus':'B'}]}";
        // Both bills are audited together, and bill 2 is refused because its project is finished.
        RunnerSupport ended = plugin(data, "src_paymanage", "1,2", "audit", SrcPayManageAuditOp.class);
        assertTrue(ended.output.contains("message: 该寻源项目已完成，不允许进行审核。"), ended.output);
        // After this batch run no src_payment array exists at all, so bill 1 gets no payment rows
        // either.
        assertNull(ended.data.getJSONArray("src_payment"));
        // Auditing bill 1 alone does create its payments.
        RunnerSupport run = plugin(data, "src_paymanage", "1", "audit", SrcPayManageAuditOp.class);
        JSONArray payments = run.data.getJSONArray("src_payment");
        // There is one row, for the invited supplier 1 only.
        assertEquals(1, payments.size());
        // The row is at status A, and its amount of 100 comes from the config's document amount.
        assertEquals("A100", payments.getJSONObject(0).getString("entrystatus") + payments.getJSONObject(0).getIntValue("amount"));
        // While the payment is still at A, unaudit deletes it and returns the bill to A.
        RunnerSupport unpaid = plugin(run.data.toJSONString(), "src_paymanage", "1", "unaudit", SrcPayManageUnAuditOp.class);
        assertTrue(unpaid.data.getJSONArray("src_payment").isEmpty());
        assertEquals("A", row(unpaid, "src_paymanage", 1).getString("billstatus"));
        // payments is held inside run.data, so this edit reaches the next run's input.
        payments.getJSONObject(0).put("entrystatus", "B");
        RunnerSupport paid = plugin(run.data.toJSONString(), "src_paymanage", "1", "unaudit", SrcPayManageUnAuditOp.class);
        // A payment that has moved past A blocks the unaudit and is kept.
        assertTrue(paid.output.contains("message: 收费明细：已提交/已确认/已退还/已结余，不允许反审核。"), paid.output);
        assertEquals(1, paid.data.getJSONArray("src_payment").size());
    }

    @Test
    void placingOnFileSetsTheOpenStatusAndUnauditReopensIt() throws Exception {
        // Project 1 has only its technical bid opened and starts at A. Project 2 starts at D.
        String data = "{'src_project':[{'id':1,'openstatus':'A'},{'id':2,'openstatus':'D'}],"
                + "'src_bidopenpackage':[{'id':5,'billid':1,'istecopen':'1','isbizopen':'0'}],"
                + "'src_placeonfile':[{'id':1,'billstatus':'B','bizstatus':'B'},{'id':2,'billstatus':'B','bizstatus':'B'}]}";
        RunnerSupport run = plugin(data, "src_placeonfile", "1,2", "audit", SrcPlaceonfileAuditOp.class);
        // Audit sets project 1's open status to B and project 2's to A.
        assertEquals("BA", row(run, "src_project", 1).getString("openstatus") + row(run, "src_project", 2).getString("openstatus"));
        assertEquals("C", row(run, "src_placeonfile", 1).getString("billstatus"));
        // The bill is marked archived first, so the test can show that unaudit clears the flag.
        row(run, "src_placeonfile", 1).put("isarchived", true);
        RunnerSupport back = plugin(run.data.toJSONString(), "src_placeonfile", "1", "unaudit", SrcPlaceonfileUnAuditOp.class);
        JSONObject bill = row(back, "src_placeonfile", 1);
        // Unaudit returns billstatus to A and leaves bizstatus at B.
        assertEquals("AB", bill.getString("billstatus") + bill.getString("bizstatus"));
        assertEquals(false, bill.getBoolean("isarchived"));
    }
}
