/*
 * Runs the project's operation plugins, each given by class through RunnerSupport.plugin, over
 * single-quoted JSON data and checks the rows and printed output they leave. The shared PROJECTS
 * and PUBLISH fixtures, built with the node and result helpers and ref links, describe projects
 * whose flows differ on purpose so that one run covers several branches. Tests of an undo feed the
 * first run's serialized data into the second, so the first run must come first. Output checks
 * read run.output, which holds per-bill success or error lines and a done list of the bills that
 * passed.
 */
package kd.scm.src.opplugin;

import static kd.bos.host.RunnerSupport.plugin;
import static kd.bos.host.RunnerSupport.ref;
import static kd.bos.host.RunnerSupport.row;
import static kd.bos.host.RunnerSupport.rows;
import static kd.bos.host.RunnerSupport.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.RunnerSupport;

/** The project's submit, audit and unaudit, its publishing and notices, the assessment operations. */
class SrcProjectOperationsTest {

    /** A main node of a flow: business node, entity, extension form, name, sub nodes. */
    private static String node(int bizNode, String entity, String ext, String name, String subs) {
        // The sub nodes are spliced in raw, so subs must be empty or comma-joined sub-node
        // objects, and an empty ext gives an empty extobject. The PROJECTS fixture inserts
        // comptemplate by replacing the nodename key in this string, so that key must stay in the
        // output.
        return "{'biznode':" + ref("pds_biznode", bizNode) + ",'bizobject':'" + entity + "','extobject':'" + ext
                + "','nodename':'" + name + "','entrysubflow':[" + subs + "]}";
    }

    /**
     * Project 1: its start with an invitation (a sub node needing an audit, with a form of its own),
     * opening (template 7), decision. Project 2: no sub node; its decision's form is the project
     * itself. Project 3: a pre-project node first (N03).
     */
    private static final String PROJECTS = "'pds_biznode':[{'id':10,'number':'N01'},{'id':11,'number':'N09'},"
            + "{'id':12,'number':'N10'},{'id':13,'number':'N11'},{'id':3,'number':'N03'}],"
            + "'src_demand':[{'id':9}],'src_project':[{'id':1,'source':" + ref("src_demand", 9) + ",'sourcestate':'A,,C',"
            + "'creator':" + ref("bos_user", 5) + ",'entrymainflow':[" + node(10, "src_project", "", "立项",
                    "{'subbiznode':" + ref("pds_biznode", 11) + ",'subbizobject':'src_invitesupplier','subextobject':"
                    + "'src_invite_ext','subisaudit':true,'subnodename':'邀请'}") + ","
            + node(12, "src_bidopen", "src_bidopen", "开标", "").replace("'nodename'", "'comptemplate':"
                    + ref("pds_template", 7) + ",'nodename'") + "," + node(13, "src_decision", "src_decision", "定标", "")
            + "]},{'id':2,'entrymainflow':[" + node(10, "src_project", "", "立项", "") + ","
            + node(12, "src_bidopen", "src_bidopen", "开标", "") + "," + node(13, "src_decision", "src_project", "定标", "")
            + "]},{'id':3,'entrymainflow':[" + node(3, "src_preproject", "", "预立项", "") + ","
            + node(10, "src_project", "", "立项", "") + "]}],"
            + "'src_bidopen':[{'id':1},{'id':2}],'src_decision':[{'id':1,'entryentity':[{'id':1,'bizstatus':'B'}]},{'id':2}]";

    @Test
    void submitAndAuditMoveTheFlowNodesAndFillTheExtensionForms() throws Exception {
        // Submit covers projects 1 and 2 only. Project 1's sourcestate A,,C prints as two labels,
        // so the empty middle entry is skipped.
        RunnerSupport submit = plugin("{" + PROJECTS + "}", "src_project", "1,2", "submit", SrcProjectOp.class);
        assertEquals("暂存,已审核", row(submit, "src_project", 1).getString("sourcestateprint"));
        // The invitation extension form gets one row whose id is 1, the project's own id, and its
        // sub-flow entry becomes B.
        JSONObject invite = rows(submit, "src_invite_ext").getJSONObject(0);
        assertEquals(1, invite.getIntValue("id"));
        assertEquals("B", invite.getJSONArray("entryentity").getJSONObject(0).getString("bizstatus"));

        // The audit runs on submit's output and adds project 3, which was never submitted and
        // whose flow starts with N03. Project 3 is expected to keep a null bizstatus and to get no
        // projectcreator.
        RunnerSupport audit = plugin(submit.data.toJSONString(), "src_project", "1,2,3", "audit", SrcProjectAuditOp.class);
        JSONObject one = row(audit, "src_project", 1);
        JSONObject two = row(audit, "src_project", 2);
        JSONObject three = row(audit, "src_project", 3);
        assertEquals("C", one.getString("bizstatus"));
        assertEquals("C", two.getString("bizstatus"));
        assertNull(three.getString("bizstatus"));
        // Project 1 waits for its invitation: the opening is not started, the invitation is current.
        JSONArray flow = one.getJSONArray("entrymainflow");
        assertEquals("C", flow.getJSONObject(0).getString("flowbizstatus"));
        // In these flow assertions, C marks the finished node, B the current one and A one not
        // started, which is how the main node and its sub node are paired here.
        assertEquals("B", flow.getJSONObject(0).getJSONArray("entrysubflow").getJSONObject(0).getString("subflowbizstatus"));
        assertEquals("A", flow.getJSONObject(1).getString("flowbizstatus"));
        assertEquals("邀请", one.getString("currentnodename"));
        // Project 2 goes straight on to the opening.
        assertEquals("B", two.getJSONArray("entrymainflow").getJSONObject(1).getString("flowbizstatus"));
        assertEquals("开标", two.getString("currentnodename"));
        // The forms: each project's own first row (a new one keyed by the project), the template of the node.
        JSONObject open = row(audit, "src_bidopen", 1).getJSONArray("entryentity").getJSONObject(0);
        // Project 1's opening row has id 1, waits at A because the flow stopped at the invitation,
        // and takes template 7 from the node's comptemplate.
        assertEquals("1A7", open.getString("id") + open.getString("bizstatus") + open.getString("template"));
        // Project 2's opening row is B because its flow moved straight on to the opening.
        assertEquals("B", row(audit, "src_bidopen", 2).getJSONArray("entryentity").getJSONObject(0).getString("bizstatus"));
        // Decision 1 already had an entry row in status B, and the audit resets it to A.
        assertEquals("A", row(audit, "src_decision", 1).getJSONArray("entryentity").getJSONObject(0).getString("bizstatus"));
        // Project 2's decision form is the project itself: its row is kept in the project's own save.
        assertEquals("2A", two.getJSONArray("entryentity").getJSONObject(0).getString("id")
                + two.getJSONArray("entryentity").getJSONObject(0).getString("bizstatus"));
        assertFalse(three.containsKey("projectcreator"));
    }

    /**
     * Three projects whose flows publish on their audit except the third's: 1 opens a technical and a
     * business bid, 2 a technical one only, 3 a business one; the invited suppliers, the items.
     */
    private static final String PUBLISH = "'pds_flowconfig':[{'id':1,'paramentry':[{'id':1,'paramkey':'isautopublish',"
            + "'paramvalue':'true'}]},{'id':2}],'src_project':[{'id':1,'srctype':" + ref("pds_flowconfig", 1)
            + ",'entrymainflow':[{'bizobject':'src_bidassess'},{'bizobject':'src_compare'}]},{'id':2,'srctype':"
            + ref("pds_flowconfig", 1) + ",'entrymainflow':[{'bizobject':'src_bidassess'}]},{'id':3,'srctype':"
            + ref("pds_flowconfig", 2) + ",'entrymainflow':[{'bizobject':'src_compare'}]}],'src_supplierinvite':["
            + "{'id':1,'billid':1,'supplier':501,'isinvite':true},{'id':2,'billid':1,'supplier':502,'isinvite':false},"
            + "{'id':3,'billid':2,'supplier':501,'isinvite':true},{'id':4,'billid':3,'supplier':503,'isinvite':true}],"
            + "'src_purlistf7':[{'id':11,'project':1,'purlist':601,'qty':5},{'id':12,'project':1,'supplier':501,'purlist':601},"
            + "{'id':13,'project':2,'purlist':602,'qty':3,'costdetail':'1'}],'src_costdetail':[{'id':1,'purlistentry':13}],"
            + "'pds_noticesupplier':[{'id':1,'srcbilltype':'src_project','srcbillid':2},{'id':2,'srcbilltype':'src_project',"
            + "'srcbillid':3}]";

    @Test
    void publishingAuditGivesTheInvitedSuppliersTheirBillsAndUnauditTakesThemBack() throws Exception {
        // All three projects are audited, and project 3's flow config 2 has no isautopublish
        // parameter.
        RunnerSupport audit = plugin("{" + PUBLISH + "}", "src_project", "1,2,3", "audit", SrcProjectAutoPublishAuditOp.class);
        JSONArray quotes = rows(audit, "tnd_quotebill");
        JSONArray tenders = rows(audit, "tnd_tenderbill");
        assertEquals(1, quotes.size());
        // Only project 1 has both a src_compare node and auto-publish, so one quote bill goes to
        // supplier 501, its only invited supplier. The quote line reads purchase list 601 with
        // quantity 5 from row 11.
        assertEquals("1|501|601|5", quotes.getJSONObject(0).getString("project") + "|" + quotes.getJSONObject(0).getString("supplier")
                + "|" + quotes.getJSONObject(0).getJSONArray("entryentity").getJSONObject(0).getString("purlist") + "|"
                + quotes.getJSONObject(0).getJSONArray("entryentity").getJSONObject(0).getString("qty"));
        // Project 2's tender bill comes first and holds item 602. Project 1's tender bill follows
        // and holds no items.
        assertEquals(2, tenders.size());
        // Beside a quote bill the tender bill holds no items; alone it holds them.
        assertEquals("2|602", tenders.getJSONObject(0).getString("project") + "|"
                + tenders.getJSONObject(0).getJSONArray("entryentity").getJSONObject(0).getString("purlist"));
        assertEquals(0, tenders.getJSONObject(1).getJSONArray("entryentity").size());

        // Quote bill 99 for project 3 is spliced in ahead of the audit's quote bills. The unaudit
        // covers all three projects, yet the test expects bill 99 to stay.
        String data = audit.data.toJSONString().replace("\"tnd_quotebill\":[", "\"tnd_quotebill\":[{\"id\":99,\"project\":3},");
        RunnerSupport unaudit = plugin(data, "src_project", "1,2,3", "unaudit", SrcProjectAutoPublishUnAuditOp.class);
        assertEquals(99, rows(unaudit, "tnd_quotebill").getJSONObject(0).getIntValue("id"));
        // Of the quote and tender bills, only bill 99 remains.
        assertEquals(1, rows(unaudit, "tnd_quotebill").size() + rows(unaudit, "tnd_tenderbill").size());
        // Notice-supplier row 1 for project 2 goes, and row 2 for project 3 stays.
        assertEquals(2, rows(unaudit, "pds_noticesupplier").getJSONObject(0).getIntValue("id"));
        // Project 2's cost detail, tied to purchase-list row 13, is deleted, and row 13's
        // costdetail flag returns to 0.
        assertEquals(0, rows(unaudit, "src_costdetail").size());
        assertEquals("0", row(unaudit, "src_purlistf7", 13).getString("costdetail"));
    }

    @Test
    void aProjectWithANoticeNodePushesItsNoticeAndUnauditDeletesIt() throws Exception {
        // Project 1 is in billstatus C with node N04 and already links, through tracker 50, to
        // source notice 40. Project 2 has neither. Notice 90 exists beforehand, so the push makes
        // a second sou_notice row.
        String data = "{'pds_biznode':[{'id':4,'number':'N04'}],'sou_notice':[{'id':90,'billstatus':'C'}],'src_project':["
                + "{'id':1,'billstatus':'C','entrymainflow':[{'biznode':" + ref("pds_biznode", 4) + "}]},{'id':2}],"
                + "'src_sourcenotice':[{'id':40,'parentid':'1','entitykey':'src_sourcenotice'},{'id':41,'parentid':'2',"
                + "'entitykey':'src_sourcenotice'}],'botp_billtracker':[{'id':50,'sbillid':1,'tbillid':40}]}";
        RunnerSupport audit = plugin(data, "src_project", "1,2", "audit", SrcProjectAutoNoticeAuditOp.class);
        // Only project 1 gets the isbidnotice flag, and project 2's row never gains the key.
        assertTrue(row(audit, "src_project", 1).getBoolean("isbidnotice"));
        assertFalse(row(audit, "src_project", 2).containsKey("isbidnotice"));
        assertEquals(2, rows(audit, "sou_notice").size());
        // The new tracker row sits at index 1, after link 50, and links src_project 1 to
        // sou_notice.
        JSONObject link = rows(audit, "botp_billtracker").getJSONObject(1);
        assertEquals("src_project1sou_notice", link.getString("sentity") + link.getString("sbillid") + link.getString("tentity"));

        RunnerSupport unaudit = plugin(audit.data.toJSONString(), "src_project", "1,2", "unaudit",
                SrcProjectNoticeUnAuditOp.class);
        assertFalse(row(unaudit, "src_project", 1).getBoolean("isbidnotice"));
        // Both source notices go, including notice 41 of project 2.
        assertEquals(0, rows(unaudit, "src_sourcenotice").size());
        // Only the link to the pushed notice stays: the old one, to the deleted notice, goes with it.
        assertEquals(1, rows(unaudit, "botp_billtracker").size());
        assertEquals("sou_notice", rows(unaudit, "botp_billtracker").getJSONObject(0).getString("tentity"));
    }

    @Test
    void aPublishedNoticesAuditAuditsItsNoticeAndCopiesTheAttachments() throws Exception {
        // Source notice 40 hangs under publish notice 7 in status B, while notice 41 hangs under
        // bill 9, which is not audited. Attachment 60 sits on bill 7's panel and attachment 61 on
        // notice 41.
        String data = "{'src_publishnotice':[{'id':7},{'id':8}],'src_sourcenotice':[{'id':40,'parentid':'7','pentitykey':"
                + "'src_publishnotice','billstatus':'B'},{'id':41,'parentid':'9','pentitykey':'src_publishnotice'}],"
                + "'bos_attachment':[{'id':60,'fbilltype':'src_publishnotice','finterid':'7','fattachmentpanel':'attachmentpanel','name':'a.pdf'},"
                + "{'id':61,'fbilltype':'sou_notice','finterid':41,'fattachmentpanel':'attachmentpanel','name':'b.pdf'}]}";
        // Both bills are audited as user 5, which gives notice 40 its auditor. Bill 8 has no
        // notice, so the run leaves nothing for it.
        RunnerSupport audit = plugin(data, "src_publishnotice", "7,8", "audit", SrcSourceNoticeOperationService.class,
                "--user", "5");
        JSONObject notice = row(audit, "src_sourcenotice", 40);
        assertEquals("C5", notice.getString("billstatus") + notice.getString("auditor"));
        assertNull(row(audit, "src_sourcenotice", 41).getString("billstatus"));
        // The copy is the third attachment row, moved to sou_notice 40 with attachment 60's file
        // name.
        JSONObject copy = rows(audit, "bos_attachment").getJSONObject(2);
        assertEquals("sou_notice|40|a.pdf", copy.getString("fbilltype") + "|" + copy.getString("finterid") + "|" + copy.getString("name"));

        RunnerSupport unaudit = plugin(audit.data.toJSONString(), "src_publishnotice", "7,8", "unaudit",
                SrcSourceNoticeOperationService.class);
        notice = row(unaudit, "src_sourcenotice", 40);
        // The unaudit returns notice 40 to A and clears its audit date.
        assertEquals("A", notice.getString("billstatus"));
        assertNull(notice.getString("auditdate"));
        // the copy goes with the unaudit; the bill's own attachment and another notice's stay
        assertEquals("[60, 61]", values(unaudit, "bos_attachment", "id").toString());
    }

    @Test
    void theQuickUnauditDeletesTheProjectsOpeningAssessmentAndDecisionSuppliers() throws Exception {
        // Each of the three entities gets the same two rows, one for bill 1 and one for bill 2,
        // with matching parentid values.
        String rows = "[{'id':1,'billid':1,'parentid':'1'},{'id':2,'billid':2,'parentid':'2'}]";
        // Only projects 1 and 3 are unaudited, and project 3 has no rows, so row 2 alone should
        // survive in each entity.
        RunnerSupport run = plugin("{'src_project':[{'id':1},{'id':2},{'id':3}],'src_bidopensupplier':" + rows + ",'src_bidassess_biz':"
                + rows + ",'src_decisionsum_sup':" + rows + "}", "src_project", "1,3", "unaudit", SrcProjectUnAuditQuickOp.class);
        for (String entity : new String[] {"src_bidopensupplier", "src_bidassess_biz", "src_decisionsum_sup"}) {
            assertEquals("[2]", values(run, entity, "id").toString(), entity);
        }
    }

    /** A result row: supplier, package, score. */
    private static String result(int supplier, int score) {
        // Every result row names package 1. The score is written unquoted, so negative scores pass
        // through as numbers.
        return "{'supplier':" + ref("bd_supplier", supplier) + ",'package':" + ref("src_package", 1) + ",'sumscore':" + score + "}";
    }

    /**
     * This winner row is for supplier 501, and supplier 502's winner row is made by replacing that
     * text.
     */
    private static final String WIN = "{'supplier':" + ref("bd_supplier", 501) + "}";

    @Test
    void theQuickSubmitWantsEveryWinnerOnceWithAScoreInRange() throws Exception {
        String bill = "{'id':%d,'scheme':" + ref("src_scheme", 1) + ",'entryentity':[%s]}";
        // Scheme 1 has sumtype 1. Bill 1 scores its winner 501 at 90. Bill 2's decision names
        // winners 501 and 502, but only 501 is scored. Bill 3 scores 501 twice, at 120 and at
        // -1000. Bill 4 scores 502, and no decision row has parentid 4.
        String data = "{'src_scheme':[{'id':1,'sumtype':'1'}],'src_bidassessquick':[" + String.format(bill, 1, result(501, 90))
                + "," + String.format(bill, 2, result(501, 90)) + "," + String.format(bill, 3, result(501, 120) + ","
                + result(501, -1000)) + "," + String.format(bill, 4, result(502, 90)) + "],'src_decisionsum_sup':["
                + "{'id':1,'parentid':'1','entryentity':[" + WIN + "]},{'id':2,'parentid':'2','entryentity':[" + WIN + ","
                + WIN.replace("501", "502") + "]},{'id':3,'parentid':'3','entryentity':[" + WIN + "]}]}";
        // The bills are passed out of order, and each one is checked and reported on its own.
        RunnerSupport run = plugin(data, "src_bidassessquick", "1,3,2,4", "submit", SrcBidAssessQuickSubmitOp.class);
        // Row 1's score of 120 is above the upper bound of 100. Row 2's -1000 sits on the lower
        // bound and so is in range.
        assertTrue(run.output.contains("Error: bill 3: 第1行必须-1000≤总得分≤100。"), run.output);
        // The same bill also reports supplier 501 entered twice, so one bill can collect more than
        // one error.
        assertTrue(run.output.contains("Error: bill 3: 评标结果同一供应商重复录入。"), run.output);
        assertTrue(run.output.contains("Error: bill 2: 请录入全部中标供应商的评标结果。"), run.output);
        // Bill 4 has no winners to check.
        assertTrue(run.output.contains("done: [1, 4]"), run.output);
    }

    /** A bill stopped for a missing winner leaves the bills after it checked; a row with no supplier is no repeat. */
    @Test
    void theQuickSubmitChecksTheBillsAfterAStoppedOneAndTakesNoBlankRowForARepeat() throws Exception {
        String bill = "{'id':%d,'scheme':" + ref("src_scheme", 1) + ",'entryentity':[%s]}";
        String sums = "";
        for (int id = 1; id <= 3; id++) {
            sums += (id == 1 ? "" : ",") + "{'id':" + id + ",'parentid':'" + id + "','entryentity':[" + WIN + "]}";
        }
        // Bill 1 scores 502 while its winner is 501. Bill 2 scores 501 at 120. Bill 3 scores 501
        // at 90 and adds a row with only a score.
        String data = "{'src_scheme':[{'id':1,'sumtype':'1'}],'src_bidassessquick':[" + String.format(bill, 1, result(502, 90))
                + "," + String.format(bill, 2, result(501, 120)) + "," + String.format(bill, 3, result(501, 90) + ",{'sumscore':0}")
                + "],'src_decisionsum_sup':[" + sums + "]}";
        RunnerSupport run = plugin(data, "src_bidassessquick", "1,2,3", "submit", SrcBidAssessQuickSubmitOp.class);
        assertTrue(run.output.contains("Error: bill 2: 第1行必须-1000≤总得分≤100。"), run.output);
        // Bill 1 lacks a result for winner 501 and bill 2 fails the range check, so bill 3 alone
        // is done.
        assertTrue(run.output.contains("done: [3]"), run.output);
    }

    @Test
    void theTechnicalSumSaveScoresTheTasksAndAssessesThePackagesAllScored() throws Exception {
        String task = "{'id':%d,'project':%d,'package':%d,'indextype':" + ref("src_indextype", 1) + ",'bizstatus':'%s'}";
        // Index type 1 has basetype 1. Tasks 11 and 12 are project 1, package 21; task 13 is
        // project 1, package 22; task 14 is project 2, package 23; all start at A. Sum 1 has
        // scoretype 2 and scores tasks 11 and 12, while sum 2 has scoretype 1 and scores task 14.
        String data = "{'src_indextype':[{'id':1,'basetype':'1'}],'src_scoretaskf7':[" + String.format(task, 11, 1, 21, "A")
                + "," + String.format(task, 12, 1, 21, "A") + "," + String.format(task, 13, 1, 22, "A") + ","
                + String.format(task, 14, 2, 23, "A") + "],'src_bidopenpackage':[{'id':31,'billid':1,'package':21},"
                + "{'id':32,'billid':1,'package':22},{'id':33,'billid':2,'package':23}],'src_bidassesstecsum':[{'id':1,"
                + "'scoretype':'2','entryentity':[{'scoretask':" + ref("src_scoretaskf7", 11) + ",'inputscore':80},"
                + "{'scoretask':" + ref("src_scoretaskf7", 12) + ",'inputscore':70}]},{'id':2,'scoretype':'1','entryentity':"
                + "[{'scoretask':" + ref("src_scoretaskf7", 14) + ",'inputscore':60}]}]}";
        RunnerSupport run = plugin(data, "src_bidassesstecsum", "1,2", "save", SrcBidassessTecsumSaveOp.class);
        JSONObject scored = row(run, "src_scoretaskf7", 12);
        // Task 12 moves to D, and its input of 70 is copied into sumscore.
        assertEquals("D|70|70", scored.getString("bizstatus") + "|" + scored.getString("sumscore") + "|" + scored.getString("inputscore"));
        // Task 14 sits under the sum with scoretype 1 and stays at A.
        assertEquals("A", row(run, "src_scoretaskf7", 14).getString("bizstatus"));
        // Both of package 21's tasks are scored, so row 31 is marked as assessed. Package 22's
        // only task, 13, was never scored, so row 32 is not.
        assertEquals("1", row(run, "src_bidopenpackage", 31).getString("istecassess"));
        assertNull(row(run, "src_bidopenpackage", 32).getString("istecassess"));
    }

    @Test
    void aPurchaseListsUnauditRemovesTheSubjectsOfAQuickSourcingOnly() throws Exception {
        // Purchase list 1 has source class C011402 and list 2 has C011401, and each list has one
        // subject row.
        String data = "{'pds_sourceclass':[{'id':1,'number':'C011402'},{'id':2,'number':'C011401'}],'src_purlist':[{'id':1,"
                + "'sourceclass':" + ref("pds_sourceclass", 1) + "},{'id':2,'sourceclass':" + ref("pds_sourceclass", 2) + "}],"
                + "'src_purlistf7':[{'id':11,'project':1},{'id':12,'project':2}]}";
        RunnerSupport run = plugin(data, "src_purlist", "1,2", "unaudit", SrcPurListUnAuditOp.class);
        // Both lists are unaudited, yet only row 12 of list 2 remains, so the removal depends on
        // the source class.
        assertEquals(12, rows(run, "src_purlistf7").getJSONObject(0).getIntValue("id"));
        assertEquals(1, rows(run, "src_purlistf7").size());
    }
}
