/*
 * Runs the sourcing audit, unaudit and delete handlers through RunnerSupport.ext on small JSON
 * data sets, then checks the rows the handlers leave behind. Each test builds a data string keyed
 * by entity, using ref to link rows across entities, and runs one operation on bills 1 and 2. It
 * then reads rows back by entity and id. Tests that reverse an audit feed the audited run's data
 * into the unaudit run, so the second call sees exactly the state the first produced. In many
 * tests the two bills differ in one flag or link, so a single run covers both the path that acts
 * and the one that skips.
 */
package kd.scm.src.opplugin.audithandle;

import static kd.bos.host.RunnerSupport.ref;
import static kd.bos.host.RunnerSupport.row;
import static kd.bos.host.RunnerSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.RunnerSupport;

/** The demand, pre-project, decision and expert handlers run from the start (--ext) on two bills. */
class SrcDemandAndExpertHandlersTest {

    /**
     * Runs the handler passed as number, for operation op, over bills 1 and 2 of entity. It fails
     * with the runner's full output unless both bills report success, so every test using it also
     * proves that neither bill was rejected.
     */
    private static RunnerSupport ext(String data, String entity, String op, String number) throws Exception {
        RunnerSupport run = RunnerSupport.ext(data, entity, "1,2", op, number);
        assertTrue(run.output.contains("bill 1: success: true") && run.output.contains("bill 2: success: true"), run.output);
        return run;
    }

    @Test
    void awardGradesItsExpertOnAuditAndUnauditGivesTheOldGradeBack() throws Exception {
        // Grade 3 has a paramvalue of 3 and grade 4 an empty one. Award 1 points expert 10 at
        // grade 3, and award 2 points expert 11 at grade 4. Expert 10 starts with a null grade,
        // bill type and award, so the unaudit can be checked for restoring those nulls.
        String data = "{'src_evaluategrade':[{'id':3,'paramvalue':'3'},{'id':4,'paramvalue':''}],"
                + "'src_expert':[{'id':10,'enable':'1','evaluategrade':null,'srcbilltype':null,'expertaward':null},"
                + "{'id':11,'enable':'1','evaluategrade':null}],"
                + "'src_expertaward':[{'id':1,'expert':" + ref("src_expert", 10) + ",'grade':" + ref("src_evaluategrade", 3) + "},"
                + "{'id':2,'expert':" + ref("src_expert", 11) + ",'grade':" + ref("src_evaluategrade", 4) + "}]}";
        RunnerSupport audit = ext(data, "src_expertaward", "audit", "SrcExpertAwardOrPunishHandler");
        JSONObject paused = row(audit, "src_expert", 10);
        // Expert 10 takes grade 3's id as its evaluategrade and bill type 2.
        assertEquals(3, paused.getLongValue("evaluategrade"));
        assertEquals("2", paused.getString("srcbilltype"));
        // The pause dates are compared as strings, which orders them correctly only while both use
        // the same fixed-width format.
        assertTrue(paused.getString("pauseto").compareTo(paused.getString("pausefrom")) > 0, paused.toString());
        // Grade 4, with its empty paramvalue, ends with expert 11 disabled.
        assertEquals("0", row(audit, "src_expert", 11).getString("enable"));
        // One update-log row is written per audited award.
        assertEquals(2, rows(audit, "src_expertupdatelog").size());
        // Unaudit runs on the audited data for bill 1 only, so only expert 10 is expected back.
        // The reversal adds a third log row rather than removing the two.
        RunnerSupport unaudit = RunnerSupport.ext(audit.data.toJSONString(), "src_expertaward", "1", "unaudit",
                "SrcExpertAwardOrPunishHandler");
        JSONObject back = row(unaudit, "src_expert", 10);
        assertNull(back.get("evaluategrade"));
        assertNull(back.get("srcbilltype"));
        assertEquals(3, rows(unaudit, "src_expertupdatelog").size());
    }

    @Test
    void changedEvaluationScoresItsExpertsOnAudit() throws Exception {
        // Evaluation 1 is marked changed. Its result row 7 points at score task 5, whose supplier
        // field holds expert 10 and whose sumscore is 88. Evaluation 2 is unchanged, so expert 11,
        // reached through task 6, must stay unscored.
        String data = "{'src_evaluategrade':[{'id':4,'paramvalue':''}],'src_expert':[{'id':10,'enable':'1'},{'id':11,'enable':'1'}],"
                + "'src_scoretask':[{'id':5,'supplier':" + ref("src_expert", 10) + ",'sumscore':88},"
                + "{'id':6,'supplier':" + ref("src_expert", 11) + ",'sumscore':70}],"
                + "'src_evaluateresultf7':[{'id':7,'billid':1,'scoretask':" + ref("src_scoretask", 5) + ",'inputscore':1},"
                + "{'id':8,'billid':2,'scoretask':" + ref("src_scoretask", 6) + ",'grade':" + ref("src_evaluategrade", 4) + "}],"
                + "'src_expertevaluate':[{'id':1,'ischanged':true,'scoretype':'1','datefrom':'2024-01-01'},"
                + "{'id':2,'ischanged':false,'scoretype':'1'}]}";
        RunnerSupport audit = ext(data, "src_expertevaluate", "audit", "SrcExpertEvaluateAuditHandler");
        JSONObject scored = row(audit, "src_expert", 10);
        // The score is the task's sumscore, 88.
        assertEquals(88, scored.getIntValue("evaluatescore"));
        assertEquals("1", scored.getString("srcbilltype"));
        // evaluate holds the id of the evaluation that set the score, 1.
        assertEquals(1, scored.getIntValue("evaluate"));
        // The plain date 2024-01-01 comes back as a timestamp at midnight.
        assertEquals("2024-01-01 00:00:00", scored.getString("evaluatefrom"));
        assertNull(row(audit, "src_expert", 11).get("evaluatescore"));
        // Feeding the audited data back through unaudit clears the score it set.
        RunnerSupport unaudit = ext(audit.data.toJSONString(), "src_expertevaluate", "unaudit", "SrcExpertEvaluateAuditHandler");
        assertNull(row(unaudit, "src_expert", 10).get("evaluatescore"));
        // The send-message handler is checked only for reporting success on both bills; none of
        // its written data is inspected.
        ext(data, "src_expertevaluate", "audit", "SrcExpertEvaluateSendMessage");
    }

    @Test
    void changedTrainingKeepsItsExpertsQualificationInStep() throws Exception {
        // Training 1 is changed and carries qualification welder/Q1, whose attachment row 51
        // points at attachment 50. Training 2 is unchanged. Expert 10 starts with one
        // qualification row, 12.
        String data = "{'bd_attachment':[{'id':50,'name':'cert.pdf'}],"
                + "'src_expert':[{'id':10,'entry_aptitude':[{'id':12,'aptitudetype':null,'aptitudename':'old','aptitudenumber':'Q0'}]}],"
                + "'src_experttrain':[{'id':1,'ischanged':true,'expert':" + ref("src_expert", 10) + ",'aptitudetype':" + ref("bd_aptitudetype", 3)
                + ",'aptitudename':'welder','aptitudenumber':'Q1','issueorg':'board','aptitude_fj':[{'id':51,'fbasedataid':" + ref("bd_attachment", 50) + "}]},"
                + "{'id':2,'ischanged':false,'expert':" + ref("src_expert", 10) + ",'aptitudename':'x','aptitudenumber':'Q2'}]}";
        RunnerSupport audit = ext(data, "src_experttrain", "audit", "SrcExpertTrainHandler");
        JSONArray rows = row(audit, "src_expert", 10).getJSONArray("entry_aptitude");
        // One row is added to the existing one, because only the changed training contributes.
        assertEquals(2, rows.size());
        JSONObject added = rows.getJSONObject(1);
        assertEquals("welder", added.getString("aptitudename"));
        // The new row records its training's id, 1, in experttrain.
        assertEquals(1, added.getIntValue("experttrain"));
        // This is the id of the attachment the new row points at. It must be a new bd_attachment
        // row with the same name, not attachment 50 reused.
        long copy = added.getJSONArray("aptitude_fj").getJSONObject(0).getJSONObject("fbasedataid").getLongValue("id");
        assertEquals("cert.pdf", row(audit, "bd_attachment", copy).getString("name"));
        assertTrue(copy != 50);
        RunnerSupport unaudit = ext(audit.data.toJSONString(), "src_experttrain", "unaudit", "SrcExpertTrainHandler");
        // Unaudit removes the added row and keeps the original one.
        assertEquals(1, row(unaudit, "src_expert", 10).getJSONArray("entry_aptitude").size());
    }

    @Test
    void preDecisionKeepsTheDecidedValuesOnAuditAndClearsThemOnUnaudit() throws Exception {
        String sup = ref("bd_supplier", 9);
        // Result rows 31 and 32 belong to project 1 and row 33 to project 2; row 32 has no
        // supplier. Summary 40 hangs off bill 2 through parentid '2', and its supplier row 41
        // carries a taxamount of 113. Decision 2 starts edited with a sumamount of 5, while
        // predecision 2 holds 200.
        String data = "{'src_purlistf7':[{'id':31,'project':1,'supplier':" + sup + ",'result':'1','orderratio':60,'cfmqty':5},"
                + "{'id':32,'project':1,'supplier':null,'result':'1'},{'id':33,'project':2,'supplier':" + sup + ",'result':'2'}],"
                + "'src_decisionsum_sup':[{'id':40,'parentid':'2'}],"
                + "'src_decisionsumsup':[{'id':41,'billid':40,'supplier':" + sup + ",'amount':100,'taxamount':113}],"
                + "'src_decision':[{'id':1,'sumamount':1},{'id':2,'sumamount':5,'isedited':true}],"
                + "'src_predecision':[{'id':1,'sumamount':7},{'id':2,'sumamount':200,'sumtaxamount':226}]}";
        RunnerSupport audit = ext(data, "src_predecision", "audit", "SrcPreDecisionAuditOp");
        // Rows with a supplier copy result into preresult and cfmqty 5 into precfmqty. Row 32,
        // which has no supplier, gets neither.
        assertEquals("1", row(audit, "src_purlistf7", 31).getString("preresult"));
        assertEquals(5, row(audit, "src_purlistf7", 31).getIntValue("precfmqty"));
        assertNull(row(audit, "src_purlistf7", 32).get("preresult"));
        assertEquals("2", row(audit, "src_purlistf7", 33).getString("preresult"));
        // The supplier summary's taxamount, 113, is copied into pretaxamount.
        assertEquals(113, row(audit, "src_decisionsumsup", 41).getIntValue("pretaxamount"));
        // Decision 2 takes predecision 2's sumamount, 200 in place of 5, and loses its edited
        // flag.
        assertEquals(200, row(audit, "src_decision", 2).getIntValue("sumamount"));
        assertEquals(false, row(audit, "src_decision", 2).getBoolean("isedited"));
        // Unaudit on the audited data clears the copied values and sets decision 2's edited flag
        // back to true.
        RunnerSupport unaudit = ext(audit.data.toJSONString(), "src_predecision", "unaudit", "SrcPreDecisionAuditOp");
        assertNull(row(unaudit, "src_purlistf7", 31).get("preresult"));
        assertNull(row(unaudit, "src_decisionsumsup", 41).get("pretaxamount"));
        assertEquals(true, row(unaudit, "src_decision", 2).getBoolean("isedited"));
    }

    @Test
    void decisionConfirmsItsProjectsUnconfirmedInviteLetters() throws Exception {
        // Letters 5 and 6 belong to project 1, which matches decision 1's id, and they differ only
        // in supletterstype. Letter 7 belongs to project 3, which matches neither bill.
        String data = "{'src_decision':[{'id':1},{'id':2}],"
                + "'tnd_inviteletter':[{'id':5,'project':1,'cfmstatus':'A','supletterstype':'2'},"
                + "{'id':6,'project':1,'cfmstatus':'A','supletterstype':'1'},{'id':7,'project':3,'cfmstatus':'A','supletterstype':'2'}]}";
        RunnerSupport audit = ext(data, "src_decision", "audit", "SrcDecisionAuditOpInviteLetter");
        // Only letter 5, of type 2 on a matching project, moves from A to F and gets a confirm
        // date.
        assertEquals("F", row(audit, "tnd_inviteletter", 5).getString("cfmstatus"));
        assertTrue(row(audit, "tnd_inviteletter", 5).getString("cfmdate") != null);
        // Letter 6, of type 1, stays unconfirmed even though its project matches.
        assertEquals("A", row(audit, "tnd_inviteletter", 6).getString("cfmstatus"));
        assertEquals("A", row(audit, "tnd_inviteletter", 7).getString("cfmstatus"));
    }

    @Test
    void projectWithAFailNoticeGetsAnAuditedTerminationChange() throws Exception {
        // Notice 20 names project 1 with biztype D, and notice 21 names project 2 with biztype W.
        // Template 40 (SYS042) and node 9, whose bizobject is src_project, are the only template
        // and node rows. Project 1 has org 8; project 2 has none.
        String data = "{'pds_tplconfig':[{'id':40,'number':'SYS042'}],'pds_biznode':[{'id':9,'bizobject':'src_project'}],"
                + "'src_decisionnotice':[{'id':20,'srcbillid':1,'biztype':'D','pentitykey':'src_project'},"
                + "{'id':21,'srcbillid':2,'biztype':'W','pentitykey':'src_project'}],"
                + "'src_project':[{'id':1,'org':" + ref("bos_org", 8) + "},{'id':2}]}";
        RunnerSupport audit = ext(data, "src_project", "audit", "SrcAutoEndchangeHandler");
        // Only project 1, with its D notice, yields a termination change.
        assertEquals(1, rows(audit, "src_bidchange").size());
        JSONObject change = audit.data.getJSONArray("src_bidchange").getJSONObject(0);
        // The new change is created already audited (C). It copies project 1, template 40, node 9
        // and org 8, and sets changesource to 3.
        assertEquals("C", change.getString("billstatus"));
        assertEquals(1, change.getIntValue("project"));
        assertEquals(40, change.getIntValue("template"));
        assertEquals(9, change.getIntValue("currentnode"));
        assertEquals(8, change.getIntValue("org"));
        assertEquals("3", change.getString("changesource"));
        // This is the same data plus an open change, 30, already on project 1 with template 40 and
        // status B.
        String open = data.replace("'src_project':[", "'src_bidchange':[{'id':30,'project':1,'template':40,'billstatus':'B'}],'src_project':[");
        RunnerSupport reused = ext(open, "src_project", "audit", "SrcAutoEndchangeHandler");
        // No second change is created; the existing one is audited in place, from B to C.
        assertEquals(1, rows(reused, "src_bidchange").size());
        assertEquals("C", row(reused, "src_bidchange", 30).getString("billstatus"));
    }

    @Test
    void auditedDemandGetsAnAuditedPreProjectOfItsFlow() throws Exception {
        String flow = ref("pds_flowconfig", 60);
        // Flow 60's entry nodes pair node 3 with template 41 (bizobject src_preproject) and node 4
        // with template 42 (src_project). Demand 1 is single-scene, with source type 70 and biz
        // type 5; demand 2 is multi-scene.
        String data = "{'pds_sourcetype':[{'id':70,'number':'S01'}],'pds_tplconfig':[{'id':41,'bizobject':'src_preproject'},{'id':42,'bizobject':'src_project'}],"
                + "'pds_flowconfig':[{'id':60,'managetype':'1','entrynode':[{'id':61,'biznode':" + ref("pds_biznode", 3) + ",'template':"
                + ref("pds_tplconfig", 41) + "},{'id':62,'biznode':" + ref("pds_biznode", 4) + ",'template':" + ref("pds_tplconfig", 42) + "}]}],"
                + "'src_demand':[{'id':1,'title':'pumps','ismultiscene':false,'srctype2':" + flow + ",'sourcetype2':" + ref("pds_sourcetype", 70)
                + ",'biztype':" + ref("bd_biztype", 5) + ",'entry':[{'id':11,'scenestatus':'A'}]},"
                + "{'id':2,'title':'many','ismultiscene':true,'srctype2':" + flow + ",'entry':[{'id':21,'scenestatus':'A'}]}]}";
        RunnerSupport audit = ext(data, "src_demand", "audit", "SrcDemandAuditCreatePreProject");
        // Only the single-scene demand produces a pre-project.
        assertEquals(1, rows(audit, "src_preproject").size());
        JSONObject pre = audit.data.getJSONArray("src_preproject").getJSONObject(0);
        // The pre-project is audited on creation and takes its bidname from the demand title. It
        // picks template 41, the one whose bizobject is src_preproject.
        assertEquals("C", pre.getString("billstatus"));
        assertEquals("pumps", pre.getString("bidname"));
        assertEquals(41, pre.getIntValue("template"));
        assertEquals(5, pre.getJSONObject("biztype").getIntValue("id"));
        // The first main-flow row is marked B, and the second carries node 4's object,
        // src_project.
        assertEquals("B", pre.getJSONArray("entrymainflow").getJSONObject(0).getString("bizstatus"));
        assertEquals("src_project", pre.getJSONArray("entrymainflow").getJSONObject(1).getString("bizobject"));
        JSONObject demand = row(audit, "src_demand", 1);
        // The demand links back to the pre-project through parentid. Its scene entry moves from A
        // to B and records the pre-project's bill number.
        assertEquals(pre.getLongValue("id"), demand.getLongValue("parentid"));
        assertEquals("B", demand.getJSONArray("entry").getJSONObject(0).getString("scenestatus"));
        assertEquals(pre.getString("billno"), demand.getJSONArray("entry").getJSONObject(0).getString("projectno"));
        // Demand 2, being multi-scene, keeps its scene at A.
        assertEquals("A", row(audit, "src_demand", 2).getJSONArray("entry").getJSONObject(0).getString("scenestatus"));
    }

    @Test
    void preProjectAuditTakesItsDemandsInfoAttachmentsAndItemsAndAuditsTheDemand() throws Exception {
        // Template 45 lists src_purlist_stand as a component. The field maps copy the demand's
        // title into src_project.name and src_project_base.bidname. Demand 80 hangs off project 1
        // and demand 82 off project 2. Attachment 90 and item list 85 belong to demand 80.
        String data = "{'pds_tplconfig':[{'id':45,'compentry':[{'id':46,'bizobject':'src_purlist_stand'}]}],"
                + "'pds_fieldmapper':[{'id':1,'sourcebill':'src_demand_comp','targetbill':'src_project','entryentity':[{'id':2,'sourcefield':'title','targetfield':'name'}]},"
                + "{'id':3,'sourcebill':'src_demand_comp','targetbill':'src_project_base','entryentity':[{'id':4,'sourcefield':'title','targetfield':'bidname'}]}],"
                + "'src_project':[{'id':1,'name':'','template':" + ref("pds_tplconfig", 45) + "},{'id':2,'name':''}],'src_project_base':[{'id':1},{'id':2}],"
                + "'src_demand_comp':[{'id':80,'parentid':'1','title':'valves','billstatus':'B','entry':[{'id':81}]},"
                + "{'id':82,'parentid':'2','title':'pipes','billstatus':'B','entry':[]}],"
                + "'bos_attachment':[{'id':90,'fbilltype':'src_demand_comp','finterid':80,'fattachmentpanel':'attachmentpanel','name':'spec.pdf'}],"
                + "'src_purlistcomptpl':[{'id':87,'entryentity':[{'id':88,'material':'','qty':0}]}],"
                + "'src_demandf7two':[{'id':85,'source':80,'entryentity':[{'id':86,'material':'M1','qty':5,'note':'x'}]}]}";
        RunnerSupport audit = ext(data, "src_project", "audit", "SrcPreProjectAudit");
        JSONObject project = row(audit, "src_project", 1);
        // Through the mapping, project 1 takes the title valves. It also takes its demand's id,
        // 80, as source and the demand's first entry, 81, as scene.
        assertEquals("valves", project.getString("name"));
        assertEquals(80, project.getIntValue("source"));
        assertEquals(81, project.getIntValue("scene"));
        // Project 2 is filled from demand 82 in the same way.
        assertEquals("pipes", row(audit, "src_project", 2).getString("name"));
        assertEquals("valves", row(audit, "src_project_base", 1).getString("bidname"));
        // The copied attachment is appended after the original, so it is read at index 1, re-keyed
        // to src_project and bill 1.
        JSONObject copy = audit.data.getJSONArray("bos_attachment").getJSONObject(1);
        assertEquals("src_project", copy.getString("fbilltype"));
        assertEquals(1, copy.getIntValue("finterid"));
        assertEquals("spec.pdf", copy.getString("name"));
        // A new item list is made for the template's component entity and owned by project 1. It
        // carries material M1 from item list 85, but the note is dropped.
        JSONObject items = audit.data.getJSONArray("src_purlist_stand").getJSONObject(0);
        assertEquals("src_project", items.getString("pentitykey"));
        assertEquals(1, items.getIntValue("parentid"));
        assertEquals("M1", items.getJSONArray("entryentity").getJSONObject(0).getString("material"));
        assertNull(items.getJSONArray("entryentity").getJSONObject(0).get("note"));
        // A bill-tracker row records item list 85 as the source bill.
        assertEquals(85, audit.data.getJSONArray("botp_billtracker").getJSONObject(0).getIntValue("sbillid"));
        // Both demands are audited, from B to C, together with their projects.
        assertEquals("C", row(audit, "src_demand_comp", 80).getString("billstatus"));
        assertEquals("C", row(audit, "src_demand_comp", 82).getString("billstatus"));
        // Running the separate unaudit handler on the audited data returns demand 80 to A.
        RunnerSupport unaudit = ext(audit.data.toJSONString(), "src_project", "unaudit", "SrcPreProjectUnAudit");
        assertEquals("A", row(unaudit, "src_demand_comp", 80).getString("billstatus"));
        // a project with no demand: the handling ends with its message
        RunnerSupport none = RunnerSupport.ext(data.replace("{'id':2,'name':''}", "{'id':3}"), "src_project", "3", "audit",
                "SrcPreProjectAudit");
        // This is checked on the output alone, since the shared helper would fail the test on any
        // rejected bill.
        assertTrue(none.output.contains("bill 3: success: false, message: 立项单没有对应的需求单。"), none.output);
    }

    @Test
    void deletedProjectUnlinksItsDemand() throws Exception {
        // Demand 80 hangs off project 1 with two scene entries, both at B, and only entry 81
        // carries a projectno. Demand 83 hangs off project 3, which is not deleted.
        String data = "{'src_project':[{'id':1},{'id':2}],'src_demand_comp':[{'id':80,'parentid':'1','entry':[{'id':81,'scenestatus':'B',"
                + "'project':1,'projectno':'P-1'},{'id':82,'scenestatus':'B','project':1}]},{'id':83,'parentid':'3','entry':[]}]}";
        RunnerSupport delete = ext(data, "src_project", "delete", "SrcPreProjectDeleteHandler");
        JSONObject demand = row(delete, "src_demand_comp", 80);
        // Deleting project 1 clears demand 80's parentid, resets its first entry to A and drops
        // that entry's projectno.
        assertNull(demand.get("parentid"));
        assertEquals("A", demand.getJSONArray("entry").getJSONObject(0).getString("scenestatus"));
        assertNull(demand.getJSONArray("entry").getJSONObject(0).get("projectno"));
        // The second entry stays at B.
        assertEquals("B", demand.getJSONArray("entry").getJSONObject(1).getString("scenestatus"));
        // Demand 83's link to project 3 is left untouched.
        assertEquals("3", row(delete, "src_demand_comp", 83).getString("parentid"));
    }
}
