/*
 * Drives the enrolment submit handler and the recommendation publish handler through
 * RunnerSupport.ext on one shared set of projects, suppliers and invitations. Rows are then
 * compared by the fields that values joins with slashes. PROJECTS supplies the fixed data, and
 * enroll and pkg build enrolment rows against it, so each test differs only in the bills it runs.
 * Refused bills are checked from the run's per-bill output lines, and successes from the rows left
 * in data.
 */
package kd.scm.src.opplugin.enroll;

import static kd.bos.host.RunnerSupport.ref;
import static kd.bos.host.RunnerSupport.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.RunnerSupport;

/** A supplier's enrolment and the recommendation on a project, each chain from --ext. */
class SrcEnrollChainsTest {

    /**
     * Project 1 (by package, tendering) publishes its enrolments at once, project 2 (quoting) does
     * not; supplier 5 was invited on project 1 before.
     */
    private static final String PROJECTS = "'pds_flowconfig':[{'id':8,'paramentry':[{'paramkey':'isautopublish',"
            + "'paramvalue':'1'}]},{'id':9,'paramentry':[]}],'pds_sourcetype':[{'id':1,'number':'C0101'},"
            + "{'id':9,'number':'C0109'}],'src_project':[{'id':1,'managetype':'2','srctype':" + ref("pds_flowconfig", 8)
            + ",'sourcetype':" + ref("pds_sourcetype", 1) + ",'createtime':'2024-01-02 00:00:00'},{'id':2,"
            + "'managetype':'1','srctype':" + ref("pds_flowconfig", 9) + ",'sourcetype':" + ref("pds_sourcetype", 9)
            + "}],'pds_biznode':[{'id':5,'bizobject':'src_enroll'}],'src_sourceplan':[{'id':1,'entryentity':[{'id':71,"
            + "'biznode':" + ref("pds_biznode", 5) + "}]}],'bd_supplier':[{'id':5,'name':'S5'},{'id':6,'name':'S6'}],"
            + "'bd_attachment':[{'id':81,'name':'a.pdf'}],'src_supplierinvite':[{'id':90,'billid':1,'package':11,"
            + "'supplier':5,'publishstatus':'B'},{'id':91,'billid':2,'package':0,'supplier':5,'publishstatus':'A'},"
            + "{'id':92,'billid':2,'package':0,'supplier':6,'publishstatus':'A'}]";

    /**
     * Builds one src_enroll row. Its package list is spliced in as given, with an empty string
     * meaning no package. Its single attachment row gets an id ten times the enrolment id and
     * points at the given bd_attachment id.
     */
    private static String enroll(int id, int project, int supplier, String packages, int attachment) {
        return "{'id':" + id + ",'project':" + ref("src_project", project) + ",'supplier':" + ref("bd_supplier", supplier)
                + ",'enrollpackage':[" + packages + "],'enrollbidattach':[{'id':" + (id * 10) + ",'fbasedataid':"
                + ref("bd_attachment", attachment) + "}]}";
    }

    private static String pkg(int id) {
        return "{'fbasedataid':" + ref("src_packagef7", id) + "}";
    }

    @Test
    void enrolmentRecommendsAtOnceOrStopsWithItsMessage() throws Exception {
        // Enrolments 1 and 3 are supplier 6 on projects 1 and 2, and enrolment 2 picks no package.
        // Enrolments 4 and 5 are supplier 5 pointing at attachment 82, while PROJECTS holds only
        // attachment 81. Row 70 is supplier 5's earlier enrolment on project 2.
        String data = "{" + PROJECTS + ",'src_enroll':[" + enroll(1, 1, 6, pkg(11) + "," + pkg(12), 81) + ","
                + enroll(2, 1, 6, "", 81) + "," + enroll(3, 2, 6, pkg(11), 81) + "," + enroll(4, 1, 5, pkg(11), 82) + ","
                + enroll(5, 2, 5, pkg(11), 82) + "],'src_enrollsupplier':[{'id':70,'billid':2,'package':0,'supplier':5,'seq':1}]}";
        // All five bills go into one run, so their effects land in one data set.
        RunnerSupport run = RunnerSupport.ext(data, "src_enroll", "1,2,3,4,5", "submit", "IPdsEnrollHandler_enroll");
        // The output lines must appear in bill order with exactly these messages.
        assertTrue(run.output.contains("bill 1: success: true\nbill 2: success: false, message: 您未选择报名标段，请至少选择一个标段。\n"
                + "bill 3: success: true\nbill 4: success: false, message: 临时附件没有转为正式附件，请重新上传或者联系管理员。\n"
                + "bill 5: success: false, message: 临时附件没有转为正式附件，请重新上传或者联系管理员。"), run.output);
        // Project 1 recommends supplier 6 on both packages and publishes it a tender bill; project 2
        // only records the enrolment, for the whole project.
        // Supplier 5's earlier enrolment on project 2 stays when its new one fails.
        assertEquals("[2/0/5/null, 1/11/6/1, 1/12/6/1, 2/0/6/null]",
                values(run, "src_enrollsupplier", "billid", "package", "supplier", "isselect").toString());
        // Only project 1, which publishes at once, gets bid-open suppliers, one per package.
        assertEquals("[1/11/6, 1/12/6]", values(run, "src_bidopensupplier", "billid", "package", "supplier").toString());
        // One tender bill is made, for project 1's supplier 6, and left at A.
        assertEquals("[1/6/A]", values(run, "tnd_tenderbill", "project", "supplier", "billstatus").toString());
        // Supplier 5's failed enrolment on project 1 takes back its earlier invitation there (row 90).
        assertEquals("[91/2/5/A, 92/2/6/A, 104/1/6/B, 105/1/6/B]",
                values(run, "src_supplierinvite", "id", "billid", "supplier", "publishstatus").toString());
        // Plan entry 71 is for node 5, whose object is src_enroll, so it shows whether the
        // enrolment step closed.
        JSONObject plan = run.data.getJSONArray("src_sourceplan").getJSONObject(0).getJSONArray("entryentity").getJSONObject(0);
        // The step is marked finished, with project 1's createtime as its actual start.
        assertEquals("true/2024-01-02 00:00:00", plan.get("isfinish") + "/" + plan.get("actbegindate"));
    }

    @Test
    void recommendationPublishesTheProjectsShortlist() throws Exception {
        // Publish runs on both projects without any enrolment rows.
        RunnerSupport run = RunnerSupport.ext("{" + PROJECTS + "}", "src_project", "1,2", "publish", "IPdsEnrollHandler_publish");
        // Project 1 has no one waiting on its shortlist.
        assertTrue(run.output.contains("bill 1: success: false, message: 没有自动创建出投标单或报价单。\nbill 2: success: true"),
                run.output);
        // Project 2's two pending invitees, suppliers 5 and 6, each get a quote bill at A.
        assertEquals("[2/5/A, 2/6/A]", values(run, "tnd_quotebill", "project", "supplier", "billstatus").toString());
        // Invitations 91 and 92 move from A to B, so all three rows read B.
        assertEquals("[B, B, B]", values(run, "src_supplierinvite", "publishstatus").toString());
        // Project 2's invitees become its bid-open suppliers for the whole project, with package
        // 0.
        assertEquals("[2/0/5, 2/0/6]", values(run, "src_bidopensupplier", "billid", "package", "supplier").toString());
    }
}
