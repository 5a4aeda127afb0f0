/*
 * Runs single audit, unaudit and delete handlers, each picked by name through RunnerSupport.ext,
 * over an in-memory JSON data set, then checks the rows each run leaves behind. Each test writes
 * its data as a single-quoted JSON string and uses ref to link a row to another entity's row by
 * id. It runs one handler over the listed bill ids and reads rows back by entity and id. An
 * unaudit always runs on the audit's serialized output, so the two runs must go in that order, and
 * the unaudit sees every row the audit wrote.
 */
package kd.scm.src.opplugin;

import static kd.bos.host.RunnerSupport.ext;
import static kd.bos.host.RunnerSupport.ref;
import static kd.bos.host.RunnerSupport.row;
import static kd.bos.host.RunnerSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.RunnerSupport;

/** The handlers run on a bill's audit or unaudit, each from the start by its number. */
class SrcProjectAuditHandlersTest {

    @Test
    void autoOpeningOpensThePackagesPushesTheTasksAndTakesThemBack() throws Exception {
        // Project 1 points at flow config 8, whose parameter isAutoOpenAndPushScoreTask is 1.
        // Project 2 points at config 9, which has no parameters, so it serves as the case where
        // nothing should happen. Package row 31 belongs to project 1 and names package 51, row 32
        // belongs to project 2, and scorer task 1 holds user 7.
        String data = "{'pds_flowconfig':[{'id':8,'paramentry':[{'paramkey':'isAutoOpenAndPushScoreTask','paramvalue':'1'}]},"
                + "{'id':9,'paramentry':[]}],'src_project':[{'id':1,'srctype':" + ref("pds_flowconfig", 8) + "},"
                + "{'id':2,'srctype':" + ref("pds_flowconfig", 9) + "}],'src_bidopenpackage':[{'id':31,'billid':1,'package':" + ref("src_package", 51) + "},"
                + "{'id':32,'billid':2}],'src_scorertask':[{'id':1,'entryentity':[{'id':41,'scorer':" + ref("bos_user", 7)
                + "}]}]}";
        // Both projects are audited as user 7, which is where the expected bizopenuser value of 7
        // comes from.
        RunnerSupport audit = ext(data, "src_project", "1,2", "audit", "SrcAutoBidOpenHandler", "--user", "7");
        JSONObject opened = row(audit, "src_bidopenpackage", 31);
        // The four fields are joined so that one assertion covers them all: the technical opening,
        // technical assessment and business opening flags are each 1, and the opener is user 7.
        assertEquals("1" + "1" + "1" + "7", opened.getString("istecopen") + opened.getString("istecassess")
                + opened.getString("isbizopen") + opened.getString("bizopenuser"));
        // Project 2's config has no parameter, so its package row keeps a null flag and the
        // project keeps a null openstatus.
        assertEquals(null, row(audit, "src_bidopenpackage", 32).getString("istecopen"));
        assertEquals("D", row(audit, "src_project", 1).getString("openstatus"));
        assertEquals(null, row(audit, "src_project", 2).getString("openstatus"));
        JSONObject task = rows(audit, "src_scoretask").getJSONObject(0);
        // The pushed score task carries package 51 from row 31 and bizstatus A, so the joined
        // string reads 51A.
        assertEquals("51A", task.getString("package") + task.getString("bizstatus"));

        // Only project 1 is unaudited, on the audit's output and without a user flag. The test
        // expects the technical flag back at 0, every score task gone and openstatus back at A.
        RunnerSupport unaudit = ext(audit.data.toJSONString(), "src_project", "1", "unaudit", "SrcAutoBidOpenHandler");
        assertEquals("0", row(unaudit, "src_bidopenpackage", 31).getString("istecopen"));
        assertEquals(0, rows(unaudit, "src_scoretask").size());
        assertEquals("A", row(unaudit, "src_project", 1).getString("openstatus"));
    }

    @Test
    void openingApplicationOpensUnlessTheOpenControlRefuses() throws Exception {
        // Apply 1 points at project 1, which has no src_project_base row. Apply 2 points at
        // project 2, whose base row turns open control on with scheme 5 and an opennum of 2.
        String data = "{'pds_openscheme':[{'id':5,'opennum':2}],'src_project_base':[{'id':2,'isopencontrol':true,"
                + "'tecscheme':" + ref("pds_openscheme", 5) + "}],'src_project':[{'id':1},{'id':2}],"
                + "'src_bidopenpackage':[{'id':31,'billid':1},{'id':32,'billid':2}],'src_bidopenapply':["
                + "{'id':1,'srcbilltype':'src_bidopen','opentype':'1','project':" + ref("src_project", 1) + "},"
                + "{'id':2,'srcbilltype':'src_bidopen','opentype':'1','project':" + ref("src_project", 2) + "}]}";
        RunnerSupport run = ext(data, "src_bidopenapply", "1,2", "audit", "SrcBidOpenApplyAudit");
        // Each bill is reported on its own output line, so one bill's refusal does not stop the
        // other bill from opening.
        assertTrue(run.output.contains("bill 1: success: true\n"), run.output);
        // Bill 2 is refused because zero confirmed members is below the scheme's minimum of 2, and
        // the message quotes both counts.
        assertTrue(run.output.contains("bill 2: success: false, message: 已确认开标的项目成员人数(0)，不符合开标控制的最低人数要求(2)。"),
                run.output);
        // Bill 1's package opens technically and project 1 moves to openstatus B, while bill 2's
        // refused package gets no business flag at all.
        assertEquals("1", row(run, "src_bidopenpackage", 31).getString("istecopen"));
        assertEquals(null, row(run, "src_bidopenpackage", 32).getString("isbizopen"));
        assertEquals("B", row(run, "src_project", 1).getString("openstatus"));
    }

    @Test
    void openControlDetailsComeWithTheAuditAndGoWithTheUnaudit() throws Exception {
        // Scheme 5 asks for one opener and one encrypter, with role 3 as the encrypt role and role
        // 4 as the open role. Project 1 has open control on, with user 7 in role 3 and user 8 in
        // role 4. Project 2 has control off and only user 8 in role 4.
        String data = "{'pds_bizrole':[{'id':3},{'id':4}],'pds_openscheme':[{'id':5,'opennum':1,'encryptnum':1,"
                + "'encryptrole':[{'id':51,'fbasedataid':" + ref("pds_bizrole", 3) + "}],'openrole':[{'id':52,'fbasedataid':"
                + ref("pds_bizrole", 4) + "}]}],'src_project_base':[{'id':1,'isopencontrol':true,'tecscheme':"
                + ref("pds_openscheme", 5) + "},{'id':2,'isopencontrol':false}],'src_projectman':[{'id':1,'entryentity':["
                + "{'id':61,'bizrole':" + ref("pds_bizrole", 3) + ",'bidder':" + ref("bos_user", 7) + "},{'id':62,'bizrole':"
                + ref("pds_bizrole", 4) + ",'bidder':" + ref("bos_user", 8) + "}]},{'id':2,'entryentity':[{'id':63,'bizrole':"
                + ref("pds_bizrole", 4) + ",'bidder':" + ref("bos_user", 8) + "}]}],'src_project':[{'id':1,'projectf7':"
                + ref("src_project_base", 1) + "},{'id':2,'projectf7':" + ref("src_project_base", 2) + "}]}";
        RunnerSupport audit = ext(data, "src_project", "1,2", "audit", "SrcOpenControlDetailCreater");
        // There is a single encrypt detail and a single opening detail, so project 2, whose
        // control is off, gets neither.
        assertEquals(1, rows(audit, "pds_encryptdetail").size());
        JSONObject opener = rows(audit, "pds_bidopendetail").getJSONObject(0);
        assertEquals(1, rows(audit, "pds_bidopendetail").size());
        // The opening detail carries project 1, bizobject src_bidopen, bidder 8 (the member in the
        // open role) and isopen false.
        assertEquals("1src_bidopen8false", opener.getString("project") + opener.getString("bizobject")
                + opener.getString("bidder") + opener.getString("isopen"));
        // One supplier encrypt detail is spliced in for each project. This relies on the key
        // pds_encryptdetail appearing in the serialized output, which holds because the audit
        // wrote a row for it.
        String withOther = audit.data.toJSONString().replace("\"pds_encryptdetail\":[",
                "\"pds_supencryptdetail\":[{\"id\":90,\"project\":1},{\"id\":91,\"project\":2}],\"pds_encryptdetail\":[");
        RunnerSupport unaudit = ext(withOther, "src_project", "1,2", "unaudit", "SrcOpenControlDetailDeleter");
        assertEquals(0, rows(unaudit, "pds_bidopendetail").size() + rows(unaudit, "pds_encryptdetail").size());
        // Both projects are unaudited, yet only project 1's row 90 is expected to go, while row 91
        // of project 2 stays.
        assertEquals(91, rows(unaudit, "pds_supencryptdetail").getJSONObject(0).getIntValue("id"));
    }

    @Test
    void projectAuditCreatesComponentDataAndSetsThePurchaseListCurrencies() throws Exception {
        // Template 9 lists a component for src_purlist_item, project 1 uses currency 1, and
        // exchange rate 1 converts currency 2 to currency 1 at 7.1. Project 2 has no template or
        // currency, and the existing component row 20 already belongs to it.
        String data = "{'src_settingtpl':[{'id':9,'compentry':[{'id':91,'bizobject':'src_purlist_item'}]}],"
                + "'bd_currency':[{'id':1},{'id':2}],'bd_exrate':[{'id':1,'orgcur':2,'cur':1,'excval':7.1}],"
                + "'src_project':[{'id':1,'template':" + ref("src_settingtpl", 9) + ",'currency':" + ref("bd_currency", 1)
                + "},{'id':2}],'src_purlist_item':[{'id':20,'parentid':2,'pentitykey':'src_project'}],'src_purlistf7':["
                + "{'id':11,'project':1},{'id':12,'project':1,'currency':" + ref("bd_currency", 2) + "},{'id':13,'project':2}]}";
        RunnerSupport created = ext(data, "src_project", "1,2", "audit", "SrcProjectAuditCreateExtData");
        // The new component row is appended after row 20, at index 1, and is keyed to project 1.
        // The total of 2 shows that project 2 gets no new row.
        JSONObject comp = rows(created, "src_purlist_item").getJSONObject(1);
        assertEquals("1src_project", comp.getString("parentid") + comp.getString("pentitykey"));
        assertEquals(2, rows(created, "src_purlist_item").size());
        // The currency handler runs on the original data, not on the component handler's output,
        // so each handler is checked on its own.
        RunnerSupport curr = ext(data, "src_project", "1,2", "audit", "SrcProjectAuditCurr");
        JSONObject own = row(curr, "src_purlistf7", 11);
        JSONObject other = row(curr, "src_purlistf7", 12);
        // Row 11 has no currency of its own and takes project 1's currency 1 as both currency and
        // local currency, at rate 1, so the joined string reads 111.
        assertEquals("1" + "1" + "1", own.getString("currency") + own.getString("loccurr")
                + own.getString("exrate"));
        // Row 12 keeps its own currency 2 and takes the rate of 7.1 from exchange rate row 1.
        assertEquals("2" + "7.1", other.getJSONObject("currency").getString("id") + other.getString("exrate"));
        // Row 13 belongs to project 2, which has no currency, so it gets no local currency.
        assertEquals(null, row(curr, "src_purlistf7", 13).get("loccurr"));
    }

    @Test
    void paymentManagementFollowsTheProjectsAuditWhenTheFlowHasNoPaymentNode() throws Exception {
        // Both projects use template 9, whose component is src_paymanage_cfg. Only project 2's
        // main flow holds node 6, numbered N06. Payment managements 1 and 2 share their ids with
        // the projects and both start at billstatus A.
        String data = "{'pds_biznode':[{'id':6,'number':'N06'}],'src_settingtpl':[{'id':9,'compentry':[{'id':91,"
                + "'bizobject':'src_paymanage_cfg'}]}],'src_project':[{'id':1,'template':" + ref("src_settingtpl", 9) + "},"
                + "{'id':2,'template':" + ref("src_settingtpl", 9) + ",'entrymainflow':[{'id':71,'biznode':" + ref("pds_biznode", 6)
                + "}]}],'src_paymanage':[{'id':1,'billstatus':'A'},{'id':2,'billstatus':'A'}]}";
        RunnerSupport audit = ext(data, "src_project", "1,2", "audit", "SrcProjectAuditPayment", "--user", "7");
        JSONObject pay = row(audit, "src_paymanage", 1);
        // Project 1's payment management is audited by user 7, giving billstatus C, bizstatus C
        // and auditor 7.
        assertEquals("CC7", pay.getString("billstatus") + pay.getString("bizstatus") + pay.getString("auditor"));
        // Project 2's flow holds N06, so its payment management stays at A.
        assertEquals("A", row(audit, "src_paymanage", 2).getString("billstatus"));
        RunnerSupport unaudit = ext(audit.data.toJSONString(), "src_project", "1", "unaudit", "SrcProjectAuditPayment");
        pay = row(unaudit, "src_paymanage", 1);
        // The unaudit of project 1 sends its payment management back to billstatus A and bizstatus
        // B and clears the auditor.
        assertEquals("AB", pay.getString("billstatus") + pay.getString("bizstatus"));
        assertEquals(null, pay.get("auditor"));
    }

    @Test
    void paymentOnAcceptanceIsSubmittedAndAuditedWhenItIsTheNextNode() throws Exception {
        // Both projects share this flow: template 9's entry names src_paymanage_cfg, and the main
        // flow runs from node N03 on src_project to node N06 on src_paymanage.
        String flow = "'tplentry':[{'id':81,'tmp_template':" + ref("src_settingtpl", 9) + ",'tmp_bizobject':'src_paymanage_cfg'}],"
                + "'template':" + ref("src_settingtpl", 9) + ",'entrymainflow':[{'id':71,'biznode':" + ref("pds_biznode", 1)
                + ",'bizobject':'src_project'},{'id':72,'biznode':" + ref("pds_biznode", 6) + ",'bizobject':'src_paymanage'}]";
        // The projects differ only in their payment config's fee way, C020701 for project 1 and
        // C020702 for project 2, and only project 1's payment management is expected to reach C.
        String data = "{'pds_biznode':[{'id':1,'number':'N03'},{'id':6,'number':'N06'}],'bd_feeway':[{'id':1,'number':'C020701'},"
                + "{'id':2,'number':'C020702'}],'src_project':[{'id':1," + flow + "},{'id':2," + flow + "}],"
                + "'src_paymanage_cfg':[{'id':1,'feeway':" + ref("bd_feeway", 1) + "},{'id':2,'feeway':" + ref("bd_feeway", 2) + "}],"
                + "'src_paymanage':[{'id':1,'billstatus':'A'},{'id':2,'billstatus':'A'}]}";
        RunnerSupport run = ext(data, "src_project", "1,2", "audit", "SrcProjectAuditPayment2");
        assertEquals("C", row(run, "src_paymanage", 1).getString("billstatus"));
        assertEquals("A", row(run, "src_paymanage", 2).getString("billstatus"));
    }

    @Test
    void paymentAuditConfirmsTheSubmittedFees() throws Exception {
        // Payment 11 belongs to project 1 and is in status B, payment 12 belongs to project 1 and
        // is in status A, and payment 13 belongs to project 2 and is in status B.
        String data = "{'src_paymanage':[{'id':1}],'src_payment':[{'id':11,'project':1,'entrystatus':'B'},"
                + "{'id':12,'project':1,'entrystatus':'A'},{'id':13,'project':2,'entrystatus':'B'}]}";
        RunnerSupport run = ext(data, "src_paymanage", "1", "audit", "SrcPaymentAuditFeeConfirm", "--user", "7");
        // Only payment 11 is confirmed, becoming C with confirmer 7. Payment 12 was never
        // submitted and payment 13 belongs to another project, so both keep their status.
        assertEquals("C7", row(run, "src_payment", 11).getString("entrystatus") + row(run, "src_payment",
                11).getString("confirmer"));
        assertEquals("A" + "B", row(run, "src_payment", 12).getString("entrystatus") + row(run, "src_payment",
                13).getString("entrystatus"));
    }

    @Test
    void projectDeleteFreesItsDemandsAndRequisitionLines() throws Exception {
        // Demand 5 has isproject 1 and demand 6 has isproject 0. Both requisition lines belong to
        // project 1 and are in status C.
        String data = "{'src_demand':[{'id':5,'isproject':'1'},{'id':6,'isproject':'0'}],'src_project':[{'id':1}],"
                + "'src_demandf7two':[{'id':21,'project':1,'scene':'x'},{'id':22,'project':2,'scene':'y'}],'src_detail':["
                + "{'id':31,'project':1,'demandqty':3,'demandstatus':'C','billid':" + ref("src_demand", 5) + "},"
                + "{'id':32,'project':1,'demandqty':4,'demandstatus':'C','billid':" + ref("src_demand", 6) + "}]}";
        RunnerSupport run = ext(data, "src_project", "1", "delete", "SrcProjectDeleteUpdateApplyStatus");
        // Project 1's demand row loses its project link, while project 2's row keeps its scene
        // untouched.
        assertEquals(null, row(run, "src_demandf7two", 21).get("project"));
        assertEquals("y", row(run, "src_demandf7two", 22).getString("scene"));
        assertEquals("A", row(run, "src_detail", 31).getString("demandstatus"));
        assertEquals(null, row(run, "src_detail", 31).get("demandqty"));
        assertEquals("C", row(run, "src_detail", 32).getString("demandstatus"));
    }

    @Test
    void planUpdateRecordsTheProjectItsDemandAndItsRequisition() throws Exception {
        // The plan's entries point at nodes N01 and N02 and at node 9, whose bizobject is
        // src_project. The project's source is demand 5, whose entry row carries srcbillid 40,
        // which is the src_apply requisition.
        String data = "{'pds_biznode':[{'id':1,'number':'N01'},{'id':2,'number':'N02'},{'id':9,'bizobject':'src_project'}],"
                + "'src_apply':[{'id':40,'createtime':'2024-01-01 00:00:00','auditdate':'2024-01-03 00:00:00'}],"
                + "'src_demand':[{'id':5,'createtime':'2024-01-04 00:00:00','auditdate':'2024-01-05 00:00:00','entryentity':["
                + "{'id':51,'srcbillid':40,'projectid':" + ref("src_project", 1) + ",'reqsource11':'1'}]}],"
                + "'src_project':[{'id':1,'createtime':'2024-01-06 00:00:00','source':" + ref("src_demand", 5) + "}],"
                + "'src_sourceplan':[{'id':1,'entryentity':[{'id':61,'biznode':" + ref("pds_biznode", 1) + "},{'id':62,'biznode':"
                + ref("pds_biznode", 2) + "},{'id':63,'biznode':" + ref("pds_biznode", 9) + "}]}]}";
        RunnerSupport run = ext(data, "src_project", "1", "audit", "SrcBidCompTplUpdatePlan");
        JSONArray plan = row(run, "src_sourceplan", 1).getJSONArray("entryentity");
        // Entry 0 (node N01) records the demand, and its actual end is the demand's audit date.
        assertEquals("src_demand2024-01-05 00:00:00", plan.getJSONObject(0).getString("billentity")
                + plan.getJSONObject(0).getString("actenddate"));
        // Entry 1 (node N02) records requisition 40.
        assertEquals("40src_apply", plan.getJSONObject(1).getString("billid") + plan.getJSONObject(1).getString("billentity"));
        // Entry 2 records project 1 as finished, and its actual begin is the project's create
        // time.
        assertEquals("1true2024-01-06 00:00:00", plan.getJSONObject(2).getString("billid") + plan.getJSONObject(2).getString("isfinish")
                + plan.getJSONObject(2).getString("actbegindate"));
    }
}
