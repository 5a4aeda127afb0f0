package kd.scm.src.opplugin;

import static kd.bos.host.RunnerSupport.ref;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.RunnerSupport;

/** Group 4 (h7): the handlers run on a bill's audit or unaudit, each from the start by its number. */
class SrcProjectAuditHandlersTest {

    private static RunnerSupport ext(String data, String entity, String ids, String op, String number) throws Exception {
        return RunnerSupport.run(data, "--entity", entity, "--ids", ids, "--op", op, "--ext", number, "--user", "7");
    }

    private static JSONArray rows(RunnerSupport run, String entity) {
        JSONArray rows = run.data.getJSONArray(entity);
        return rows == null ? new JSONArray() : rows;
    }

    private static JSONObject row(RunnerSupport run, String entity, int index) {
        return rows(run, entity).getJSONObject(index);
    }

    @Test
    void autoOpeningOpensThePackagesPushesTheTasksAndTakesThemBack() throws Exception {
        String data = "{'pds_flowconfig':[{'id':8,'paramentry':[{'paramkey':'isAutoOpenAndPushScoreTask','paramvalue':'1'}]},"
                + "{'id':9,'paramentry':[]}],'src_project':[{'id':1,'srctype':" + ref("pds_flowconfig", 8) + "},"
                + "{'id':2,'srctype':" + ref("pds_flowconfig", 9) + "}],'src_bidopenpackage':[{'id':31,'billid':1},"
                + "{'id':32,'billid':2}],'src_scorertask':[{'id':1,'entryentity':[{'id':41,'scorer':" + ref("bos_user", 7)
                + "}]}]}";
        RunnerSupport audit = ext(data, "src_project", "1,2", "audit", "SrcAutoBidOpenHandler");
        JSONObject opened = row(audit, "src_bidopenpackage", 0);
        assertEquals("1" + "1" + "1" + "7", opened.getString("istecopen") + opened.getString("istecassess")
                + opened.getString("isbizopen") + opened.getString("bizopenuser"));
        assertEquals(null, row(audit, "src_bidopenpackage", 1).getString("istecopen"));
        assertEquals("D", row(audit, "src_project", 0).getString("openstatus"));
        assertEquals(null, row(audit, "src_project", 1).getString("openstatus"));
        JSONObject task = row(audit, "src_scoretask", 0);
        assertEquals("31A", task.getString("package") + task.getString("bizstatus"));

        RunnerSupport unaudit = ext(audit.data.toJSONString(), "src_project", "1", "unaudit", "SrcAutoBidOpenHandler");
        assertEquals("0", row(unaudit, "src_bidopenpackage", 0).getString("istecopen"));
        assertEquals(0, rows(unaudit, "src_scoretask").size());
        assertEquals("A", row(unaudit, "src_project", 0).getString("openstatus"));
    }

    @Test
    void openingApplicationOpensUnlessTheOpenControlRefuses() throws Exception {
        String data = "{'pds_openscheme':[{'id':5,'opennum':2}],'src_project_base':[{'id':2,'isopencontrol':true,"
                + "'tecscheme':" + ref("pds_openscheme", 5) + "}],'src_project':[{'id':1},{'id':2}],"
                + "'src_bidopenpackage':[{'id':31,'billid':1},{'id':32,'billid':2}],'src_bidopenapply':["
                + "{'id':1,'srcbilltype':'src_bidopen','opentype':'1','project':" + ref("src_project", 1) + "},"
                + "{'id':2,'srcbilltype':'src_bidopen','opentype':'1','project':" + ref("src_project", 2) + "}]}";
        RunnerSupport run = ext(data, "src_bidopenapply", "1,2", "audit", "SrcBidOpenApplyAudit");
        assertTrue(run.output.contains("bill 1: success: true\n"), run.output);
        assertTrue(run.output.contains("bill 2: success: false, message: 已确认开标的项目成员人数(0)，不符合开标控制的最低人数要求(2)。"),
                run.output);
        assertEquals("1", row(run, "src_bidopenpackage", 0).getString("istecopen"));
        assertEquals(null, row(run, "src_bidopenpackage", 1).getString("isbizopen"));
        assertEquals("B", row(run, "src_project", 0).getString("openstatus"));
    }

    @Test
    void openControlDetailsComeWithTheAuditAndGoWithTheUnaudit() throws Exception {
        String data = "{'pds_bizrole':[{'id':3},{'id':4}],'pds_openscheme':[{'id':5,'opennum':1,'encryptnum':1,"
                + "'encryptrole':[{'id':51,'fbasedataid':" + ref("pds_bizrole", 3) + "}],'openrole':[{'id':52,'fbasedataid':"
                + ref("pds_bizrole", 4) + "}]}],'src_project_base':[{'id':1,'isopencontrol':true,'tecscheme':"
                + ref("pds_openscheme", 5) + "},{'id':2,'isopencontrol':false}],'src_projectman':[{'id':1,'entryentity':["
                + "{'id':61,'bizrole':" + ref("pds_bizrole", 3) + ",'bidder':" + ref("bos_user", 7) + "},{'id':62,'bizrole':"
                + ref("pds_bizrole", 4) + ",'bidder':" + ref("bos_user", 8) + "}]},{'id':2,'entryentity':[{'id':63,'bizrole':"
                + ref("pds_bizrole", 4) + ",'bidder':" + ref("bos_user", 8) + "}]}],'src_project':[{'id':1,'projectf7':"
                + ref("src_project_base", 1) + "},{'id':2,'projectf7':" + ref("src_project_base", 2) + "}]}";
        RunnerSupport audit = ext(data, "src_project", "1,2", "audit", "SrcOpenControlDetailCreater");
        assertEquals(1, rows(audit, "pds_encryptdetail").size());
        JSONObject opener = row(audit, "pds_bidopendetail", 0);
        assertEquals(1, rows(audit, "pds_bidopendetail").size());
        assertEquals("1src_bidopen8false", opener.getString("project") + opener.getString("bizobject")
                + opener.getString("bidder") + opener.getString("isopen"));
        String withOther = audit.data.toJSONString().replace("\"pds_encryptdetail\":[",
                "\"pds_supencryptdetail\":[{\"id\":90,\"project\":1},{\"id\":91,\"project\":2}],\"pds_encryptdetail\":[");
        RunnerSupport unaudit = ext(withOther, "src_project", "1,2", "unaudit", "SrcOpenControlDetailDeleter");
        assertEquals(0, rows(unaudit, "pds_bidopendetail").size() + rows(unaudit, "pds_encryptdetail").size());
        assertEquals(91, row(unaudit, "pds_supencryptdetail", 0).getIntValue("id"));
    }
}
