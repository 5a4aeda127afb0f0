/*
 * Runs the sourcing operation plug-ins end to end through RunnerSupport.plugin. Each call takes a
 * JSON data set keyed by entity name, the entity, a comma-separated id list, the operation key,
 * the plug-in class and optional arguments such as --user, and returns a runner whose data and
 * output text can be read back. Each test builds its rows inline, using ref(...) for base-data
 * links, and runs one operation. It then reads rows with row, rows or values and asserts the
 * fields. Several tests pass one run's data as text into a second operation, such as an unaudit or
 * a repeated save, so the second run starts from exactly what the first left.
 */
package kd.scm.src.opplugin;

import static kd.bos.host.RunnerSupport.plugin;
import static kd.bos.host.RunnerSupport.ref;
import static kd.bos.host.RunnerSupport.row;
import static kd.bos.host.RunnerSupport.rows;
import static kd.bos.host.RunnerSupport.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.RunnerSupport;
import kd.scm.src.opplugin.convert.SrcDemandToProjectBOTP;

/** The purchase list, bid opening, supplier selection and demand operations, run from the start. */
class SrcPurlistBidDemandOperationsTest {

    @Test
    void projectAuditSubmitsAndAuditsItsPurchaseListsAndUnauditTakesThemBack() throws Exception {
        // Projects 1 and 2 are both at status B. Purchase list 1 uses template 30 and has two
        // template rows; the second points at template 31, which carries isattachpurlist. Purchase
        // list 2 has no template, only a main-flow row.
        String data = "{'src_project':[{'id':1,'billstatus':'B'},{'id':2,'billstatus':'B'}],'pds_tplconfig':[{'id':30},"
                + "{'id':31,'isattachpurlist':true}],'src_purlist':[{'id':1,'billstatus':'A','org':" + ref("bos_org", 7)
                + ",'template':" + ref("pds_tplconfig", 30) + ",'tplentry':[{'id':11,'seq':1,'tmp_template':"
                + ref("pds_tplconfig", 30) + ",'tmp_component':" + ref("pds_component", 40) + ",'tmp_bizobject':"
                + "'src_purlist_stand'},{'id':12,'seq':2,'tmp_template':" + ref("pds_tplconfig", 31) + "}]},{'id':2,"
                + "'billstatus':'A','entrymainflow':[{'id':21,'bizobject':'src_purlist'}]}]}";
        // Audits both projects as user 9, which is the value later expected in creator.
        RunnerSupport audit = plugin(data, "src_project", "1,2", "audit", SrcProjectPurlistAuditOp.class, "--user", "9");
        JSONObject list = row(audit, "src_purlist", 1);
        // List 1 moves from A to C; the run's output is the failure message, so a refusal shows up
        // in the report.
        assertEquals("C", list.getString("billstatus"), audit.output);
        // Both values are joined with "|" so that one assert checks them together: tenderside
        // takes org 7 and creator takes the --user value 9.
        assertEquals("7|9", list.getString("tenderside") + "|" + list.getString("creator"));
        // The audit appends a third template row at index 2, after the two rows given.
        JSONObject added = list.getJSONArray("tplentry").getJSONObject(2);
        // The new row points at template 31, keeps the list's own template 30 in srctplid and gets
        // seq 3, one past the last given seq of 2.
        assertEquals("31|30|3", added.getString("tmp_template") + "|" + added.getString("srctplid") + "|" + added.getString("seq"));
        // List 2, which has no template, is still at A after the same audit.
        assertEquals("A", row(audit, "src_purlist", 2).getString("billstatus"));
        // The unaudit runs on the audited data, so it sees list 1 at C.
        RunnerSupport unaudit = plugin(audit.data.toJSONString(), "src_project", "1,2", "unaudit",
                SrcProjectPurlistUnAuditOp.class);
        assertEquals("A", row(unaudit, "src_purlist", 1).getString("billstatus"));
    }

    @Test
    void purchaseListAuditGivesItsItemsPackagesAndTheSourceListsSuppliers() throws Exception {
        // List 1 is multi-package and takes suppliers from the source list; list 2 is neither.
        // Package 90 already exists for project 2. Both source-list rows are for material 60, one
        // with supplier 80 and one with 81. Items of list 1 are named P1, P2 and P1.
        String data = "{'src_purlist':[{'id':1,'ismultipackage':true,'issourcesupplier':true},{'id':2}],"
                + "'src_packagef7':[{'id':90,'project':2,'packagename':''}],'pm_sourcelist':[{'id':70,'material':"
                + ref("bd_material", 60) + ",'supplier':" + ref("bd_supplier", 80) + "},{'id':71,'material':"
                + ref("bd_material", 60) + ",'supplier':" + ref("bd_supplier", 81) + "}],'src_purlist_stand':[{'id':50,"
                + "'parentid':1,'entryentity':[{'id':51,'packagename':'P1','material':" + ref("bd_material", 60) + "},"
                + "{'id':52,'packagename':'P2'},{'id':53,'packagename':'P1'}]},{'id':55,'parentid':2,'entryentity':"
                + "[{'id':56,'packagename':'X'}]}]}";
        RunnerSupport run = plugin(data, "src_purlist", "1,2", "audit", SrcPurListAuditOp.class);
        // Three package rows result: the existing row 90, plus one for P1 and one for P2. The two
        // P1 items share a package rather than making two.
        assertEquals(3, rows(run, "src_packagef7").size(), run.output);
        JSONArray items = row(run, "src_purlist_stand", 50).getJSONArray("entryentity");
        // Items 0 and 2 are both named P1, so they point at the same package id.
        assertEquals(items.getJSONObject(0).get("package"), items.getJSONObject(2).get("package"));
        assertEquals("P2", row(run, "src_packagef7", items.getJSONObject(1).get("package")).getString("packagename"));
        // Only item 51 has material 60, and both source-list rows match it, so it gets 2
        // suppliers, 80 and 81.
        assertEquals(2, items.getJSONObject(0).getJSONArray("suppliers").size());
        // List 2 is not multi-package, so its item gets the existing package 90 even though its
        // packagename is X.
        assertEquals(90, row(run, "src_purlist_stand", 55).getJSONArray("entryentity").getJSONObject(0).getIntValue("package"));
        // Only list 1 is unaudited; list 2's package 90 should remain.
        RunnerSupport unaudit = plugin(run.data.toJSONString(), "src_purlist", "1", "unaudit", SrcPurListUnAuditOp.class);
        // One package row, 90, is left, and item 51's package is cleared to null.
        assertEquals("1|null", rows(unaudit, "src_packagef7").size() + "|" + row(unaudit, "src_purlist_stand", 50)
                .getJSONArray("entryentity").getJSONObject(0).get("package"));
    }

    @Test
    void bidOpeningUnauditIsRefusedOnceABidIsOpened() throws Exception {
        // Bill 1's open row has no flags. Bill 2 has one entry with isbizopen set. Bill 3 has an
        // entry with istecopen and a bid-assessment main-flow row at status B.
        String data = "{'src_bidopen':[{'id':1},{'id':2},{'id':3,'entrymainflow':[{'id':31,'bizobject':'src_bidassess',"
                + "'flowbizstatus':'B'}]}],'src_bidopen_open':[{'id':1,'parentid':1,'entryentity':[{'id':11}]},"
                + "{'id':2,'parentid':2,'entryentity':[{'id':21},{'id':22,'isbizopen':true}]},{'id':3,'parentid':3,"
                + "'entryentity':[{'id':31,'istecopen':true}]}]}";
        // Alone, bill 1 passes and is listed as done.
        assertTrue(plugin(data, "src_bidopen", "1", "unaudit", SrcBidopenUnAuditOp.class).output.contains("done: [1]"));
        // With bills 1 and 2 together the done list is empty. Bill 2's business-bid opening
        // refuses the whole batch, so bill 1 is not unaudited either. The exact newline layout of
        // the output is part of the check.
        assertTrue(plugin(data, "src_bidopen", "1,2", "unaudit", SrcBidopenUnAuditOp.class).output
                .contains("success: false\nmessage: 项目已开商务标，不允许反审核。\ndone: []"));
        // Bill 3 is refused with the technical-bid message instead.
        assertTrue(plugin(data, "src_bidopen", "3", "unaudit", SrcBidopenUnAuditOp.class).output
                .contains("message: 项目已开技术标，不允许反审核。"));
    }

    @Test
    void invitationAuditMakesTheInvitedEnrolledAndTenderSuppliers() throws Exception {
        // Supplier 80 has one default linkman, and user 120 has a name and phone. Package 90
        // belongs to project 1. One invitation row for supplier 79 already exists for bill 1. Bid
        // publish 1 (tendertype 1) names supplier 80 and supplier user 120; bid publish 2 has
        // tendertype 2. The invite bill for 1 lists supplier 81 on package 90.
        String data = "{'pds_sourcetype':[{'id':100,'number':'C0110'}],'bd_supplier':[{'id':80,'entry_linkman':"
                + "[{'id':1,'contactperson':'张三','phone':'111','isdefault_linkman':true}]}],'bos_user':[{'id':120,"
                + "'name':'李四','phone':'222'}],'src_packagef7':[{'id':90,'project':1}],'src_supplierinvite':[{'id':5,"
                + "'billid':1,'supplier':" + ref("bd_supplier", 79) + "}],'src_bidpublish':[{'id':1,'tendertype':'1',"
                + "'sourcetype':" + ref("pds_sourcetype", 100) + ",'supplier':" + ref("bd_supplier", 80) + ",'supplieruser':"
                + "[{'id':2,'fbasedataid':" + ref("bos_user", 120) + "}]},{'id':2,'tendertype':'2'}],'src_supplier_invite':"
                + "[{'id':1,'parentid':1,'entrysupplier':[{'id':131,'package':" + ref("src_packagef7", 90) + ",'supplier':"
                + ref("bd_supplier", 81) + "}]}]}";
        RunnerSupport run = plugin(data, "src_bidpublish", "1,2", "audit", SrcInviteSupplierAssAuditOp.class);
        JSONArray invited = rows(run, "src_supplierinvite");
        // A single invitation row remains, so the earlier row for supplier 79 is not kept
        // alongside the new one.
        assertEquals(1, invited.size(), run.output);
        JSONObject invite = invited.getJSONObject(0);
        // The row is for supplier 80 on package 90. Linkman and phone come from supplier user 120,
        // not from supplier 80's default linkman.
        assertEquals("80|90|李四|222", invite.getString("supplier") + "|" + invite.getString("package") + "|"
                + invite.getString("linkman") + "|" + invite.getString("phone"));
        assertEquals(80, rows(run, "src_enrollsupplier").getJSONObject(0).getIntValue("supplier"));
        JSONArray tender = rows(run, "src_bidopensupplier");
        // Exactly one tender-supplier row is made, for supplier 81 from the invite bill's entry.
        assertEquals("1|81", tender.size() + "|" + tender.getJSONObject(0).getString("supplier"));
    }

    @Test
    void confirmPriceAuditWithoutComponentDataEnrolsTheSupplierAndRepeatsWithoutASecondInvite() throws Exception {
        // There is no invite bill and no package row; only the bid publish and its supplier 80.
        String data = "{'pds_sourcetype':[{'id':100,'number':'C0110'}],'bd_supplier':[{'id':80}],'src_bidpublish':[{'id':8001,"
                + "'tendertype':'1','sourcetype':" + ref("pds_sourcetype", 100) + ",'supplier':" + ref("bd_supplier", 80) + "}]}";
        RunnerSupport first = plugin(data, "src_bidpublish", "8001", "audit", SrcInviteSupplierAssAuditOp.class);
        assertEquals(80, rows(first, "src_enrollsupplier").getJSONObject(0).getIntValue("supplier"), first.output);
        // Auditing the same bill again, on the data the first audit left.
        RunnerSupport again = plugin(first.data.toJSONString(), "src_bidpublish", "8001", "audit", SrcInviteSupplierAssAuditOp.class);
        // values prints billid/parentid/supplier for each row. One row means the repeat audit
        // added no second invitation.
        assertEquals("[8001/8001/80]", values(again, "src_supplierinvite", "billid", "parentid", "supplier").toString());
    }

    @Test
    void supplierSelectionAuditPublishesItsRowsAndUnauditWithdrawsThem() throws Exception {
        // Selection 1 has row 11 unpublished (A) and row 12 already published (B) with a date.
        // Selection 2 has one row at A. Project 2 has a main-flow row for bid publishing.
        String data = "{'src_project':[{'id':1},{'id':2,'entrymainflow':[{'id':21,'bizobject':'src_bidpublish'}]}],"
                + "'src_selectsupplier':[{'id':1},{'id':2}],'src_supplier_select':[{'id':1,'parentid':1,'entrysupplier':"
                + "[{'id':11,'publishstatus':'A'},{'id':12,'publishstatus':'B','publishdate':'2024-01-01 00:00:00'}]},"
                + "{'id':2,'parentid':2,'entrysupplier':[{'id':21,'publishstatus':'A'}]}]}";
        RunnerSupport audit = plugin(data, "src_selectsupplier", "1,2", "audit", SrcSelectSupplierAuditOp.class, "--user", "9");
        JSONArray rows = row(audit, "src_supplier_select", 1).getJSONArray("entrysupplier");
        // Row 11 becomes published (B), with the --user 9 as publisher.
        assertEquals("B|9", rows.getJSONObject(0).getString("publishstatus") + "|" + rows.getJSONObject(0).get("publisher"));
        // Row 12 was already published, and it keeps its existing date.
        assertEquals("2024-01-01 00:00:00", rows.getJSONObject(1).getString("publishdate"));
        // Selection 2's row is still A after the same audit.
        assertEquals("A", row(audit, "src_supplier_select", 2).getJSONArray("entrysupplier").getJSONObject(0)
                .getString("publishstatus"));
        // Only selection 1 is unaudited.
        RunnerSupport unaudit = plugin(audit.data.toJSONString(), "src_selectsupplier", "1", "unaudit",
                SrcSelectSupplierUnAuditOp.class);
        rows = row(unaudit, "src_supplier_select", 1).getJSONArray("entrysupplier");
        // Both rows go back to A, and row 12's publish date is cleared to null.
        assertEquals("A|A|null", rows.getJSONObject(0).getString("publishstatus") + "|"
                + rows.getJSONObject(1).getString("publishstatus") + "|" + rows.getJSONObject(1).get("publishdate"));
    }

    @Test
    void demandDeleteTellsTheErpOfTheRowsThatCameFromIt() throws Exception {
        // The parameter row supplies the ERP address. Inquiry 300 has entries 301 and 302. Demand
        // 1's item has reqsource11 '2' and points at 301; demand 2's item has '1' and points at
        // 302.
        String data = "{'scm_appparameter':[{'id':1,'appid':'0DUM2+6E41IA','paramkey':'easurl','paramvalue':'http://eas'}],"
                + "'eas_inquiry':[{'id':300,'entryentity':[{'id':301},{'id':302}]}],'src_demand':[{'id':1,'entryentity':"
                + "[{'id':11,'reqsource11':'2','srcbillid':'300','srcentryid':'301'}]},{'id':2,'entryentity':[{'id':21,"
                + "'reqsource11':'1','srcbillid':'300','srcentryid':'302'}]}]}";
        RunnerSupport run = plugin(data, "src_demand", "1,2", "delete", SrcDemandDeleteOp.class);
        // Both demands are deleted.
        assertEquals(0, rows(run, "src_demand").size(), run.output);
        JSONArray left = row(run, "eas_inquiry", 300).getJSONArray("entryentity");
        // Only entry 301, the one referenced by a reqsource11 '2' row, is removed from inquiry
        // 300. Entry 302 is left.
        assertEquals("1|302", left.size() + "|" + left.getJSONObject(0).getString("id"));
    }

    @Test
    void demandSaveGivesASingleSceneDemandItsDefaults() throws Exception {
        // Demand 1 is single-scene, with a stale sumtaxamount of 100, supplier 80, and two items
        // of 60 and 70 in category 4. Only item 12 has its own entryorg, 8. Demand 2 is
        // multi-scene, with sumamount 500 and one scene of 300.
        String data = "{'src_demand':[{'id':1,'billno':'D-1','title':'办公用品','org':" + ref("bos_org", 7) + ",'taxtype':'1',"
                + "'sumtaxamount':100,'entrysupplier':[{'id':5,'supplier':" + ref("bd_supplier", 80) + "}],'entryentity':"
                + "[{'id':11,'taxamount':60,'reqsource11':'3','category2':" + ref("bd_category", 4) + "},{'id':12,"
                + "'taxamount':70,'reqsource11':'2','category2':" + ref("bd_category", 4) + ",'entryorg':" + ref("bos_org", 8) + "}]},{'id':2,'ismultiscene':true,"
                + "'taxtype':'2','sumamount':500,'entry':[{'id':25,'sceneamount':300,'scenename_des1':'甲'}]}]}";
        RunnerSupport run = plugin(data, "src_demand", "1,2", "save", SrcDemandSetDefaultOp.class);
        JSONObject demand = row(run, "src_demand", 1);
        // The total is recomputed from the items: 60 + 70 = 130, replacing 100.
        assertEquals(130, demand.getIntValue("sumtaxamount"), run.output);
        JSONArray items = demand.getJSONArray("entryentity");
        // Item 11 had no org, so it takes the demand's org 7 and billno D-1. Item 12 keeps its own
        // org 8.
        assertEquals("7|D-1|8", items.getJSONObject(0).getString("entryorg") + "|" + items.getJSONObject(0).getString("srcbillno")
                + "|" + items.getJSONObject(1).getJSONObject("entryorg").getString("id"));
        JSONObject scene = demand.getJSONArray("entry").getJSONObject(0);
        // The single scene is filled from the demand. Its name is the title, its status A and its
        // tax amount 130. It gets supplier 80, two decision items against the two item rows, and
        // category 4.
        assertEquals("办公用品|A|130|80|2|4", scene.getString("scenename_des1") + "|" + scene.getString("scenestatus") + "|"
                + scene.getString("scenetaxamount") + "|" + scene.getJSONArray("suppliers").getJSONObject(0).get("fbasedataid")
                + "|" + scene.getJSONArray("decisionitem").size() + "|" + scene.getJSONArray("category").getJSONObject(0)
                .get("fbasedataid"));
        // The multi-scene demand keeps its scene name, and its sumamount stays 500 rather than the
        // scene's 300.
        assertEquals("甲|500", row(run, "src_demand", 2).getJSONArray("entry").getJSONObject(0).getString("scenename_des1")
                + "|" + row(run, "src_demand", 2).getString("sumamount"));
        // saved again after an item was raised: the total and its one scene follow the items, not the old scene
        items.getJSONObject(0).put("taxamount", 100);
        // The second save runs on the saved data, with item 11 now at 100.
        RunnerSupport again = plugin(run.data.toJSONString(), "src_demand", "1", "save", SrcDemandSetDefaultOp.class);
        JSONObject raised = row(again, "src_demand", 1);
        // 100 + 70 = 170 becomes the total. There is still one scene, and its tax amount follows
        // to 170.
        assertEquals("170|1|170", raised.getString("sumtaxamount") + "|" + raised.getJSONArray("entry").size() + "|"
                + raised.getJSONArray("entry").getJSONObject(0).getString("scenetaxamount"));
    }

    @Test
    void projectDeleteFreesItsSceneAndRemovesItsInvitationAndPurchaseList() throws Exception {
        // Project 1 uses scene 21 of demand 20; scenes 21 and 22 are both at B. Invitations and
        // component-list rows exist for project 1 and for an unrelated id 3.
        String data = "{'src_project':[{'id':1,'scene':" + ref("src_demandscene", 21) + "}],'src_demand':[{'id':20,'entry':"
                + "[{'id':21,'scenestatus':'B'},{'id':22,'scenestatus':'B'}]}],'src_supplierinvite':[{'id':1,'billid':1},"
                + "{'id':2,'billid':3}],'src_purlistcomptpl':[{'id':40,'parentid':1,'entryentity':[{'id':41,"
                + "'srcentryid':'301'}]},{'id':42,'parentid':3}]}";
        RunnerSupport run = plugin(data, "src_project", "1", "delete", SrcProjectDeleteOp.class);
        JSONArray scenes = row(run, "src_demand", 20).getJSONArray("entry");
        // Scene 21 is freed back to A; scene 22, not used by the project, stays B.
        assertEquals("A|B", scenes.getJSONObject(0).getString("scenestatus") + "|" + scenes.getJSONObject(1).getString("scenestatus"),
                run.output);
        // The rows left belong to id 3: invitation 2 and component list 42.
        assertEquals("2|42", row(run, "src_supplierinvite", 2).getString("id") + "|"
                + rows(run, "src_purlistcomptpl").getJSONObject(0).getString("id"));
        // A product of 1 means each table holds exactly one row after the delete.
        assertEquals(1, rows(run, "src_supplierinvite").size() * rows(run, "src_purlistcomptpl").size());
    }

    @Test
    void demandToProjectMakesAProjectForEachSceneOfAnAuditedDemand() throws Exception {
        // Template 30 and flow 110, with its single node, serve the project. Decision rows 31 and
        // 32 both come from demand 1, but only 31 carries srcentryid 301. Demand 1 is audited (C)
        // with scene 21 at A pointing at decision row 31. Demand 2 is not audited. Demand 3 is
        // audited but has a decision result of C and temporary push set.
        String base = "'bos_entityobject':[{'id':1,'number':'src_project','name':'寻源立项'}],'pds_sourcetype':[{'id':100,"
                + "'number':'C0101'}],'pds_tplconfig':[{'id':30,'bizobject':'src_project'}],'pds_flowconfig':[{'id':110,"
                + "'entrynode':[{'id':1,'biznode':" + ref("pds_biznode", 10) + ",'template':" + ref("pds_tplconfig", 30) + "}]}],"
                + "'src_demandf7two':[{'id':31,'source':1,'qty':5,'srcentryid':'301'},{'id':32,'source':1,'qty':6}],"
                + "'src_demand':[{'id':1,'billno':'D-1','billstatus':'C','org':" + ref("bos_org", 7) + ",'entry':[{'id':21,"
                + "'scenename_des1':'场景一','purtype':" + ref("pds_sourcetype", 100) + ",'srcflowconfig':"
                + ref("pds_flowconfig", 110) + ",'scenestatus':'A','decisionitem':[{'id':1,'fbasedataid':31}]}]},"
                + "{'id':2,'billno':'D-2','billstatus':'A'},{'id':3,'billno':'D-3','billstatus':'C','purdecision':true,"
                + "'resultstatus':'C','istemppush':true,'tempreason':'急需','entry':[{'id':23,'scenestatus':'A'}]}]";
        // With no code-rule row for the project entity, the push is refused with the code-rule
        // message.
        RunnerSupport none = plugin("{" + base + "}", "src_demand", "1", "push", SrcDemandToProjectBOTP.class);
        assertTrue(none.output.contains("message: 请启用寻源立项的编码规则，否则无法下推。"), none.output);
        // The code rule has prefix XM, length 3 and last serial 0. Demands 1 and 2 are pushed
        // together.
        RunnerSupport run = plugin("{" + base + ",'bos_coderule':[{'id':1,'bizobject':'src_project','prefix':'XM','length':3,"
                + "'lastserial':0}]}", "src_demand", "1,2", "push", SrcDemandToProjectBOTP.class);
        // Demand 2 is refused because it is not audited, while demand 1 still makes its project.
        assertTrue(run.output.contains("message: 单据状态不为审核，无法下推寻源立项单。"), run.output);
        JSONObject project = rows(run, "src_project").getJSONObject(0);
        // billno XM001 is the prefix plus serial 0+1 padded to 3 digits. bidname is the scene's
        // name, source is demand 1, and scene is 21. One main-flow row comes from flow 110's
        // single node.
        assertEquals("XM001|场景一|1|21|1", project.getString("billno") + "|" + project.getString("bidname") + "|"
                + project.getString("source") + "|" + project.getString("scene") + "|" + project.getJSONArray("entrymainflow").size());
        JSONObject purlist = rows(run, "src_purlistcomptpl").getJSONObject(0);
        JSONArray items = purlist.getJSONArray("entryentity");
        // One component list of type src_purlist_stand hangs under the new project. It has one
        // item, taken from decision row 31, which carries srcentryid 301 and status A.
        assertEquals(project.getString("id") + "|src_purlist_stand|1|301|A", purlist.getString("parentid") + "|"
                + purlist.getString("entitykey") + "|" + items.size() + "|" + items.getJSONObject(0).getString("srcentryid") + "|"
                + items.getJSONObject(0).getString("entrystatus"));
        JSONObject scene = row(run, "src_demand", 1).getJSONArray("entry").getJSONObject(0);
        // The pushed scene becomes B and records project number XM001.
        assertEquals("B|XM001", scene.getString("scenestatus") + "|" + scene.getString("projectno"));
        // Decision row 31 is linked back to the new project.
        assertEquals(project.getString("id"), row(run, "src_demandf7two", 31).getString("project"));
        // a rejected decision is not pushed, temporary push or not
        RunnerSupport rejected = plugin("{" + base + ",'bos_coderule':[{'id':1,'bizobject':'src_project','enable':true}]}",
                "src_demand", "3", "push", SrcDemandToProjectBOTP.class);
        // Decision result C is refused although temporary push is set, and no project is made.
        assertTrue(rejected.output.contains("message: 该项目的决议状态为不通过, 不允许下推正式寻源。"), rejected.output);
        assertEquals(0, rows(rejected, "src_project").size());
    }

    @Test
    void bidPublishAuditMakesQuoteAndTenderBillsAsTheFlowAsksAndUnauditRemovesThem() throws Exception {
        // Project 1's flow has only a comparison node; project 2's flow has a bid-assessment and a
        // comparison node. Bill 1 invites supplier 80. Bill 2 invites 81, and 82 is listed but not
        // invited. Tender-supplier row 5 is flagged as tendered and quoted with an IP, and a
        // notice row points at bid publish 1.
        String data = "{'src_project':[{'id':1,'entrymainflow':[{'id':11,'bizobject':'src_compare'}]},{'id':2,'entrymainflow':"
                + "[{'id':21,'bizobject':'src_bidassess'},{'id':22,'bizobject':'src_compare'}]}],'src_bidpublish':[{'id':1},"
                + "{'id':2}],'src_supplierinvite':[{'id':1,'billid':1,'supplier':" + ref("bd_supplier", 80) + ",'isinvite':true},"
                + "{'id':2,'billid':2,'supplier':" + ref("bd_supplier", 81) + ",'isinvite':true},{'id':3,'billid':2,'supplier':"
                + ref("bd_supplier", 82) + ",'isinvite':false}],'src_bidopensupplier':[{'id':5,'billid':1,'istender':'1',"
                + "'isquote':'1','supplierip':'10.0.0.1'}],'pds_noticesupplier':[{'id':6,'srcbilltype':'src_bidpublish',"
                + "'srcbillid':1}]}";
        RunnerSupport audit = plugin(data, "src_bidpublish", "1,2", "audit", SrcBidPublishAuditOp.class);
        // Concatenates "project-supplier" for each quote bill, in row order.
        String quotes = rows(audit, "tnd_quotebill").stream().map(r -> ((JSONObject) r).getString("project") + "-"
                + ((JSONObject) r).getString("supplier")).reduce("", String::concat);
        // "1-80" plus "2-81": one quote bill per invited supplier, and supplier 82, not invited,
        // gets none.
        assertEquals("1-802-81", quotes, audit.output);
        JSONArray tenders = rows(audit, "tnd_tenderbill");
        // A single tender bill is made, for project 2 and supplier 81. Only project 2's flow has
        // the bid-assessment node.
        assertEquals("1|2|81", tenders.size() + "|" + tenders.getJSONObject(0).getString("project") + "|"
                + tenders.getJSONObject(0).getString("supplier"));
        RunnerSupport unaudit = plugin(audit.data.toJSONString(), "src_bidpublish", "1,2", "unaudit",
                SrcBidPublishUnAuditOp.class);
        // The unaudit removes all quote, tender and notice rows.
        assertEquals("0|0|0", rows(unaudit, "tnd_quotebill").size() + "|" + rows(unaudit, "tnd_tenderbill").size() + "|"
                + rows(unaudit, "pds_noticesupplier").size(), unaudit.output);
        JSONObject tender = row(unaudit, "src_bidopensupplier", 5);
        // Row 5 is kept, but its tender and quote flags go back to 0 and its IP is cleared.
        assertEquals("0|0|null", tender.getString("istender") + "|" + tender.getString("isquote") + "|" + tender.get("supplierip"));
    }
}
