/*
 * Runs the aptitude audit, the init-price audit and unaudit, the comparison recalculation, scorer
 * task confirm and reject, and the decision-save handlers through RunnerSupport. Checks the rows
 * they write out. Several tests chain runs by passing one run's written data, sometimes with rows
 * added, to the next, so a later run sees every earlier write. APTITUDE, INIT_PRICE and SCORING
 * are object bodies that a test wraps in braces or extends.
 */
package kd.scm.src.opplugin;

import static kd.bos.host.RunnerSupport.ref;
import static kd.bos.host.RunnerSupport.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.RunnerSupport;

/** The aptitude audit and its handlers, the init-price audit, recalculation and scorer task handlers. */
class SrcCalcAndAptitudeAuditTest {

    private static String sup(long id) {
        return ref("bd_supplier", id);
    }

    /**
     * Price and taxprice are equal, qty is 10 and exrate is 2, so the amounts checked below come
     * out as price × 10 × 2; a price of 10 gives 200.
     */
    private static String quote(long id, long project, long supplier, long item, String status, String taxprice) {
        return "{'id':" + id + ",'project':" + ref("src_project", project) + ",'supplier':" + sup(supplier) + ",'purlist':"
                + ref("src_purlist", item) + ",'entrystatus':'" + status + "','qty':10,'price':" + taxprice + ",'taxprice':"
                + taxprice + ",'exrate':2}";
    }

    /**
     * Audit 1 has config 501 (pass score 60), tasks 601 (70, supplier 11) and 602 (50, supplier
     * 12), results 701 and 702, and enrolments 801 and 802. Task 603 is an unfinished task of
     * supplier 12. Audit 2 has result 703 already passing and enrolment 803. Quotes 901 (supplier
     * 11 at 10) and 902 (supplier 12 at 8) share item 31, and scorer task 1 names user 7.
     */
    private static final String APTITUDE = "'src_project':[{'id':1},{'id':2}],'bd_supplier':[{'id':11,'name':'S1'},{'id':12,'name':'S2'},{'id':13,'name':'S3'}],"
            + "'src_aptitudeaudit':[{'id':1,'billstatus':'B','managetype':'1','suppliertype':'1'},{'id':2,'billstatus':'B','managetype':'1','suppliertype':'2'}],"
            + "'src_aptitudeconfigf7':[{'id':501,'billid':1,'ischanged':'1','sumscore':60}],"
            + "'src_scoretask':[{'id':601,'project':" + ref("src_project", 1) + ",'srcentryid':501,'bizstatus':'D','sumscore':70,'supplier':" + sup(11) + "},"
            + "{'id':602,'project':" + ref("src_project", 1) + ",'srcentryid':501,'bizstatus':'D','sumscore':50,'supplier':" + sup(12) + "},"
            + "{'id':603,'project':" + ref("src_project", 1) + ",'srcentryid':0,'bizstatus':'A','supplier':" + sup(12) + "},"
            + "{'id':604,'project':" + ref("src_project", 2) + ",'srcentryid':0,'bizstatus':'D','supplier':" + sup(13) + "}],"
            + "'src_aptituderesultf7':[{'id':701,'billid':1,'scoretask':" + ref("src_scoretask", 601) + ",'isaptitude':'0','aptitudenote':'ok'},"
            + "{'id':702,'billid':1,'scoretask':" + ref("src_scoretask", 602) + ",'isaptitude':'0','aptitudenote':'low'},"
            + "{'id':703,'billid':2,'scoretask':" + ref("src_scoretask", 604) + ",'isaptitude':'1'}],"
            + "'src_enrollsupplier':[{'id':801,'billid':1,'supplier':" + sup(11) + ",'isaptitude':'0','supplierip':'10.0.0.1'},"
            + "{'id':802,'billid':1,'supplier':" + sup(12) + ",'isaptitude':'0'},{'id':803,'billid':2,'supplier':" + sup(13) + ",'isaptitude':'0'}],"
            + "'src_purlistf7':[" + quote(901, 1, 11, 31, "C", "10") + "," + quote(902, 1, 12, 31, "C", "8") + "],"
            + "'src_bidopenconfig':[{'id':21,'billid':1,'entrystatus':'A'}],'src_bidopenpackage':[{'id':41,'billid':1,'istecopen':'1','package':" + ref("src_package", 51) + "}],"
            + "'src_indextype':[{'id':1,'basetype':'1'}],'src_scorertask':[{'id':1,'entryentity':[{'id':22,'scorer':" + ref("bos_user", 7) + "}]}]";

    @Test
    void aptitudeAuditGradesCopiesSetsAsideAndRecommendsThenUnauditUndoes() throws Exception {
        RunnerSupport audit = RunnerSupport.plugin("{" + APTITUDE + "}", "src_aptitudeaudit", "1,2", "audit",
                SrcAptitudeAuditServiceOp.class);
        assertTrue(audit.output.contains("done: [1, 2]"), audit.output);
        // The audit clears the changed flag of config 501, and task 602, scored 50 against 60, is
        // marked not valid.
        assertEquals("0", row(audit, "src_aptitudeconfigf7", 501).getString("ischanged"));
        assertEquals("0", row(audit, "src_scoretask", 602).getString("isvalid"));
        // Supplier 12 fails: enrolment 802 gets 2 and the note from result 702, its other task 603
        // goes to E, and its quote 902 goes to D.
        assertEquals("2", row(audit, "src_enrollsupplier", 802).getString("isaptitude"));
        assertEquals("low", row(audit, "src_enrollsupplier", 802).getString("aptitudenote"));
        assertEquals("E", row(audit, "src_scoretask", 603).getString("bizstatus"));
        assertEquals("D", row(audit, "src_purlistf7", 902).getString("entrystatus"));
        // Only supplier 11 passed, so one invite is written, under the name S1.
        assertEquals(1, audit.data.getJSONArray("src_supplierinvite").size());
        assertEquals("S1", audit.data.getJSONArray("src_supplierinvite").getJSONObject(0).getString("supname"));
        // Audit 2's enrolment 803 takes 1 from result 703.
        assertEquals("1", row(audit, "src_enrollsupplier", 803).getString("isaptitude"));
        // The fifth score task is the one the audit pushed; it is scored by user 7 from scorer
        // task 1.
        JSONObject pushed = audit.data.getJSONArray("src_scoretask").getJSONObject(4);
        assertEquals(7, pushed.getJSONObject("scorer").getIntValue("id"));
        assertEquals(5, audit.data.getJSONArray("src_scoretask").size());
        // the pushed task is the opening row's package: scored, the confirmation assesses that row
        assertEquals(51, pushed.getIntValue("package"));
        // The pushed task is given an index type and a scored analysis row, and scorer task 1 is
        // then confirmed on that data.
        pushed.put("indextype", JSON.parse(ref("src_indextype", 1)));
        audit.data.put("src_scoreanalyse", JSON.parse("[{'id':91,'project':1,'scored':'1','billid':"
                + ref("src_scoretask", pushed.getLongValue("id")) + "}]"));
        RunnerSupport confirm = RunnerSupport.ext(audit.data.toJSONString(), "src_scorertask", "1", "audit",
                "SrcScorerTaskConfirmOp");
        assertEquals("1", row(confirm, "src_bidopenpackage", 41).getString("istecassess"));
        // after the transaction: the set-aside quote no longer competes, the other wins it all
        assertEquals(0, row(audit, "src_purlistf7", 901).getBigDecimal("cfmqty").compareTo(BigDecimal.TEN));
        // 200 is taxprice 10 × qty 10 × exrate 2 for quote 901 alone.
        assertEquals(0, audit.data.getJSONArray("src_decisionsum_sup").getJSONObject(0).getBigDecimal("sumtaxamount")
                .compareTo(BigDecimal.valueOf(200)));
        // a review of the same project fails supplier 12 again: task 603 keeps its status from before the first
        audit.data.put("src_bidassess", JSON.parse("[{'id':1,'managetype':'1'}]"));
        audit.data.put("src_bidassess_tec", JSON.parse("[{'id':751,'billid':1,'isaptitude':'2','scoretask':"
                + ref("src_scoretask", 602) + "}]"));
        RunnerSupport review = RunnerSupport.ext(audit.data.toJSONString(), "src_bidassess", "1", "audit",
                "SrcAptitudeAuditServiceOp");
        assertEquals("E", row(review, "src_scoretask", 603).getString("bizstatus"), review.output);
        // Unauditing audit 1 on the review's data undoes it: the invites are gone, supplier 11 is
        // unselected, 802 is back to 0, 603 to A and 902 to C.
        RunnerSupport unaudit = RunnerSupport.ext(review.data.toJSONString(), "src_aptitudeaudit", "1", "unaudit",
                "SrcAptitudeAuditServiceOp");
        assertTrue(unaudit.output.contains("bill 1: success: true"), unaudit.output);
        assertTrue(unaudit.data.getJSONArray("src_supplierinvite").isEmpty());
        assertEquals("0", row(unaudit, "src_enrollsupplier", 801).getString("isselect"));
        assertEquals("0", row(unaudit, "src_enrollsupplier", 802).getString("isaptitude"));
        assertEquals("A", row(unaudit, "src_scoretask", 603).getString("bizstatus"));
        assertEquals("C", row(unaudit, "src_purlistf7", 902).getString("entrystatus"));
    }

    /**
     * Project 1 uses C0109 and has a decision node in state A over a contract subflow in state C;
     * project 2 uses C0101. Quotes 901 (10) and 902 (5) belong to project 1 and 903 (7) to project
     * 2. Summary 81 already exists for parent '2'.
     */
    private static final String INIT_PRICE = "'pds_sourcetype':[{'id':9,'number':'C0109'},{'id':1,'number':'C0101'}],"
            + "'src_project':[{'id':1,'billstatus':'B','sourcetype':" + ref("pds_sourcetype", 9) + ",'entrymainflow':[{'id':71,'bizobject':'src_decision',"
            + "'flowbillstatus':'A','entrysubflow':[{'id':72,'subbizobject':'src_contract','subflowbillstatus':'C'}]}]},"
            + "{'id':2,'billstatus':'B','sourcetype':" + ref("pds_sourcetype", 1) + "}],'bd_supplier':[{'id':11},{'id':12}],"
            + "'src_purlistf7':[" + quote(901, 1, 11, 31, "A", "10") + "," + quote(902, 1, 12, 32, "A", "5") + "," + quote(903, 2, 11, 33, "A", "7") + "],"
            + "'src_decisionsum_sup':[{'id':81,'parentid':'2'}]";

    @Test
    void initPriceAuditWinsEveryInputPriceQuoteAndAuditsTheDecisionNodeThenUnauditReverts() throws Exception {
        RunnerSupport audit = RunnerSupport.plugin("{" + INIT_PRICE + "}", "src_project", "1,2", "audit",
                SrcProjectInitPriceAuditOp.class);
        // Each project 1 quote is won and confirmed, and 902's local tax amount is 5 × 10 × 2 =
        // 100. Project 2's quote 903 stays at A.
        assertEquals("C", row(audit, "src_purlistf7", 902).getString("entrystatus"));
        assertEquals("1", row(audit, "src_purlistf7", 902).getString("result"));
        assertEquals(0, row(audit, "src_purlistf7", 902).getBigDecimal("localtaxamount").compareTo(BigDecimal.valueOf(100)));
        assertEquals("A", row(audit, "src_purlistf7", 903).getString("entrystatus"));
        assertEquals("C", row(audit, "src_project", 1).getJSONArray("entrymainflow").getJSONObject(0).getString("flowbillstatus"));
        // The new summary takes id 904, one past the largest loaded id, 903. Its 300 is (10 + 5) ×
        // 10 × 2, and its second row's share is 100 / 300, or 33.33.
        JSONObject summary = row(audit, "src_decisionsum_sup", 904);
        assertEquals(0, summary.getBigDecimal("sumamount").compareTo(BigDecimal.valueOf(300)));
        assertEquals(0, summary.getJSONArray("entryentity").getJSONObject(1).getBigDecimal("orderratio").compareTo(new BigDecimal("33.33")));
        // The unaudit sets the quotes and both the node and its subflow back to A, although the
        // subflow was C before. It also removes the summary the audit added, leaving 81.
        RunnerSupport unaudit = RunnerSupport.plugin(audit.data.toJSONString(), "src_project", "1,2", "unaudit",
                SrcProjectInitPriceUnAuditOp.class);
        assertEquals("A", row(unaudit, "src_purlistf7", 901).getString("entrystatus"));
        JSONObject node = row(unaudit, "src_project", 1).getJSONArray("entrymainflow").getJSONObject(0);
        assertEquals("A", node.getString("flowbillstatus"));
        assertEquals("A", node.getJSONArray("entrysubflow").getJSONObject(0).getString("subflowbillstatus"));
        assertEquals(1, unaudit.data.getJSONArray("src_decisionsum_sup").size());
        assertEquals(81, unaudit.data.getJSONArray("src_decisionsum_sup").getJSONObject(0).getIntValue("id"));
    }

    @Test
    void recalculationRefreshesTheAptitudeResultsAndCancelsForAProjectWithoutQuotes() throws Exception {
        // A bill whose project has no quoted item is refused. Bill 1's 160 matches quote 902
        // alone: 8 × 10 × 2.
        String data = "{" + APTITUDE + ",'src_compare':[{'id':1},{'id':2}]}";
        RunnerSupport compare = RunnerSupport.plugin(data, "src_compare", "1,2", "recalculate", SrcCompareCalculateOp.class);
        assertTrue(compare.output.contains("message: 项目没有已报价的标的，不能进行综合计算。"), compare.output);
        assertEquals(0, row(compare, "src_compare", 1).getBigDecimal("sumamount").compareTo(BigDecimal.valueOf(160)));
        // The same operation on aptitude audits, given as 2,1: result 702, scored 50 against 60,
        // becomes 2, while enrolment 802 stays 0.
        RunnerSupport aptitude = RunnerSupport.plugin(data, "src_aptitudeaudit", "2,1", "recalculate",
                SrcCompareCalculateOp.class);
        assertTrue(aptitude.output.contains("success: true"), aptitude.output);
        assertEquals("2", row(aptitude, "src_aptituderesultf7", 702).getString("isaptitude"));
        assertEquals("0", row(aptitude, "src_enrollsupplier", 802).getString("isaptitude"));
    }

    /**
     * Scorer task 1's package 51 has task 601 done with a scored analysis row. Scorer task 2's
     * package 52 has task 602 at B with its analysis not scored. Row 611 is a done task of project
     * 1 for the reject to reset.
     */
    private static final String SCORING = "'src_scorertask':[{'id':1,'billstatus':'B','scorestatus':'B'},{'id':2,'billstatus':'B','scorestatus':'A'}],"
            + "'src_indextype':[{'id':1,'basetype':'1'}],'src_bidopenpackage':[{'id':41,'billid':1,'package':" + ref("src_package", 51) + ",'istecassess':'0'},"
            + "{'id':42,'billid':2,'package':" + ref("src_package", 52) + ",'istecassess':'0'}],"
            + "'src_scoretask':[{'id':601,'project':1,'package':" + ref("src_package", 51) + ",'indextype':" + ref("src_indextype", 1) + ",'bizstatus':'D'},"
            + "{'id':602,'project':2,'package':" + ref("src_package", 52) + ",'indextype':" + ref("src_indextype", 1) + ",'bizstatus':'B'}],"
            + "'src_scoretaskf7':[{'id':611,'project':1,'indextype':" + ref("src_indextype", 1) + ",'bizstatus':'D','sumscore':80}],"
            + "'src_scoreanalyse':[{'id':91,'project':1,'billid':" + ref("src_scoretask", 601) + ",'scored':'1','index':{'_entity':'src_index','id':5}},"
            + "{'id':92,'project':2,'billid':" + ref("src_scoretask", 602) + ",'scored':'0'}],'src_index':[{'id':5,'indextype':" + ref("src_indextype", 1) + "}]";

    @Test
    void scorerTaskConfirmAssessesFullyScoredPackagesAndRejectResetsThem() throws Exception {
        RunnerSupport confirm = RunnerSupport.ext("{" + SCORING + "}", "src_scorertask", "1,2", "audit",
                "SrcScorerTaskConfirmOp");
        // Package 41 is assessed and scorer task 1 goes to C. Package 42 stays unassessed, and
        // scorer task 2 moves from A only to B.
        assertEquals("1", row(confirm, "src_bidopenpackage", 41).getString("istecassess"));
        assertEquals("C", row(confirm, "src_scorertask", 1).getString("scorestatus"));
        assertEquals("0", row(confirm, "src_bidopenpackage", 42).getString("istecassess"));
        assertEquals("B", row(confirm, "src_scorertask", 2).getString("scorestatus"));
        RunnerSupport reject = RunnerSupport.ext(confirm.data.toJSONString(), "src_scorertask", "1", "reject",
                "SrcScorerTaskRejectOp");
        // The reject, run on the confirmation's output, undoes it and resets the scoring under
        // task 1 to A or 0.
        assertEquals("0", row(reject, "src_bidopenpackage", 41).getString("istecassess"));
        assertEquals("0", row(reject, "src_scoreanalyse", 91).getString("scored"));
        assertEquals("A", row(reject, "src_scoretaskf7", 611).getString("bizstatus"));
        assertEquals("A", row(reject, "src_scorertask", 1).getString("billstatus"));
        assertEquals("A", row(reject, "src_scorertask", 1).getString("scorestatus"));
    }

    @Test
    void decisionSaveCalculatesOnlyTheBillsItsFilterAllows() throws Exception {
        // Filter row 1 ties SyntheticalCalculateDecisionSave to source type 9, which only decision
        // 1 has, and both quotes are marked result 1.
        String data = "{'pds_sourcetype':[{'id':9},{'id':1}],'pds_extfilter':[{'id':1,'number':'SyntheticalCalculateDecisionSave',"
                + "'classname':'" + SyntheticalCalculateDecisionSave.class.getName() + "','sourcetype':" + ref("pds_sourcetype", 9) + "}],"
                + "'src_decision':[{'id':1,'sourcetype':" + ref("pds_sourcetype", 9) + "},{'id':2,'sourcetype':" + ref("pds_sourcetype", 1) + "}],"
                + "'src_purlistf7':[" + quote(901, 1, 11, 31, "C", "10").replace("}", ",'result':'1'}") + ","
                + quote(902, 2, 11, 32, "C", "10").replace("}", ",'result':'1'}") + "]}";
        RunnerSupport run = RunnerSupport.ext(data, "src_decision", "1,2", "save", "SyntheticalCalculateDecisionSave");
        // Decision 1 is calculated as 10 × 10 × 2 = 200. Nothing is written for decision 2 or for
        // quote 902.
        assertEquals(0, row(run, "src_decision", 1).getBigDecimal("sumtaxamount").compareTo(BigDecimal.valueOf(200)));
        assertEquals(null, row(run, "src_decision", 2).get("sumtaxamount"));
        assertEquals(null, row(run, "src_purlistf7", 902).get("cfmqty"));
    }

    @Test
    void tiedLowestQuotesShareTheItemEvenlyAndTheirQuantitiesAddUp() throws Exception {
        // Item 31 has three quotes tied at 8, one at 9, and one at 1 whose result is 6.
        String quotes = quote(901, 1, 11, 31, "C", "8") + "," + quote(902, 1, 12, 31, "C", "8") + "," + quote(903, 1, 13, 31, "C", "8") + ","
                + quote(904, 1, 14, 31, "C", "9") + "," + quote(905, 1, 15, 31, "C", "1").replace("}", ",'result':'6'}");
        RunnerSupport run = RunnerSupport.plugin("{'src_purlistf7':[" + quotes + "],'src_compare':[{'id':1}]}",
                "src_compare", "1", "recalculate", SrcCompareCalculateOp.class);
        // The three winners split 100 as 33.33 + 33.33 + 33.34, the last one taking the remainder
        // so the shares add up to 100.
        String[] ratios = {"33.33", "33.33", "33.34"};
        BigDecimal qty = BigDecimal.ZERO;
        for (int i = 0; i < 3; i++) {
            JSONObject winner = row(run, "src_purlistf7", 901 + i);
            assertEquals(1, winner.getIntValue("rank"));
            assertEquals(0, winner.getBigDecimal("orderratio").compareTo(new BigDecimal(ratios[i])));
            qty = qty.add(winner.getBigDecimal("cfmqty"));
        }
        // The winners' cfmqty values add back to the item's qty of 10.
        assertEquals(0, qty.compareTo(BigDecimal.TEN));
        // The quote at 9 ranks 4 because the three tied quotes count before it, and it gets result
        // 3.
        assertEquals(4, row(run, "src_purlistf7", 904).getIntValue("rank"));
        assertEquals("3", row(run, "src_purlistf7", 904).getString("result"));
        // Quote 905, though cheapest, is left out with rank 0 and a zero quantity.
        assertEquals(0, row(run, "src_purlistf7", 905).getIntValue("rank"));
        assertEquals(0, row(run, "src_purlistf7", 905).getBigDecimal("cfmqty").signum());
    }

    @Test
    void decisionSaveRankCalculatesOpenedDecisionsOnly() throws Exception {
        // Both decisions use C0109, but only decision 1 is opened (D).
        String data = "{'pds_sourcetype':[{'id':9,'number':'C0109'}],'src_decision':[{'id':1,'openstatus':'D','sourcetype':" + ref("pds_sourcetype", 9)
                + "},{'id':2,'openstatus':'A','sourcetype':" + ref("pds_sourcetype", 9) + "}],'src_purlistf7':[" + quote(901, 1, 11, 31, "C", "10") + ","
                + quote(902, 1, 12, 31, "C", "9") + "," + quote(903, 2, 11, 32, "C", "10") + "]}";
        RunnerSupport run = RunnerSupport.ext(data, "src_decision", "1,2", "save", "SyntheticalCalculateDecisionSaveRank");
        // Quote 902 at 9 beats 901 at 10, and decision 1's 180 is 9 × 10 × 2. Quote 903 of project
        // 2 gets no rank.
        assertEquals("1", row(run, "src_purlistf7", 902).getString("result"));
        assertEquals(2, row(run, "src_purlistf7", 901).getIntValue("rank"));
        assertEquals(0, row(run, "src_decision", 1).getBigDecimal("sumamount").compareTo(BigDecimal.valueOf(180)));
        assertEquals(null, row(run, "src_purlistf7", 903).get("rank"));
    }
}
