package kd.scm.src.opplugin;

import static kd.bos.host.RunnerSupport.ref;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.RunnerSupport;

/** Group 4 (h6): the aptitude audit and its handlers, the init-price audit, recalculation and scorer task handlers. */
class SrcCalcAndAptitudeAuditTest {

    private static final String PKG = "kd.scm.src.opplugin.";

    /** The row of the entity with this id in the written store. */
    private static JSONObject row(RunnerSupport run, String entity, long id) {
        return run.data.getJSONArray(entity).stream().map(JSONObject.class::cast)
                .filter(r -> r.getLongValue("id") == id).findFirst().orElse(null);
    }

    private static String sup(long id) {
        return ref("bd_supplier", id);
    }

    private static String quote(long id, long project, long supplier, long item, String status, String taxprice) {
        return "{'id':" + id + ",'project':" + ref("src_project", project) + ",'supplier':" + sup(supplier) + ",'purlist':"
                + ref("src_purlist", item) + ",'entrystatus':'" + status + "','qty':10,'price':" + taxprice + ",'taxprice':"
                + taxprice + ",'exrate':2}";
    }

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
            + "'src_purlistf7':[" + quote(901, 1, 11, 31, "C", "10") + "," + quote(902, 1, 12, 31, "C", "8") + "]";

    @Test
    void aptitudeAuditGradesCopiesSetsAsideAndRecommendsThenUnauditUndoes() throws Exception {
        RunnerSupport audit = RunnerSupport.run("{" + APTITUDE + "}", "--entity", "src_aptitudeaudit", "--ids", "1,2", "--op", "audit",
                "--plugin", PKG + "SrcAptitudeAuditServiceOp");
        assertTrue(audit.output.contains("done: [1, 2]"), audit.output);
        assertEquals("0", row(audit, "src_aptitudeconfigf7", 501).getString("ischanged"));
        assertEquals("0", row(audit, "src_scoretask", 602).getString("isvalid"));
        assertEquals("2", row(audit, "src_enrollsupplier", 802).getString("isaptitude"));
        assertEquals("low", row(audit, "src_enrollsupplier", 802).getString("aptitudenote"));
        assertEquals("E", row(audit, "src_scoretask", 603).getString("bizstatus"));
        assertEquals("D", row(audit, "src_purlistf7", 902).getString("entrystatus"));
        assertEquals(1, audit.data.getJSONArray("src_supplierinvite").size());
        assertEquals("S1", audit.data.getJSONArray("src_supplierinvite").getJSONObject(0).getString("supname"));
        assertEquals("1", row(audit, "src_enrollsupplier", 803).getString("isaptitude"));
        // after the transaction: the set-aside quote no longer competes, the other wins it all
        assertEquals(0, row(audit, "src_purlistf7", 901).getBigDecimal("cfmqty").compareTo(BigDecimal.TEN));
        assertEquals(0, audit.data.getJSONArray("src_decisionsum_sup").getJSONObject(0).getBigDecimal("sumtaxamount")
                .compareTo(BigDecimal.valueOf(200)));
        RunnerSupport unaudit = RunnerSupport.run(audit.data.toJSONString(), "--entity", "src_aptitudeaudit", "--ids", "1",
                "--op", "unaudit", "--plugin", PKG + "SrcAptitudeAuditServiceOp");
        assertTrue(unaudit.data.getJSONArray("src_supplierinvite").isEmpty());
        assertEquals("0", row(unaudit, "src_enrollsupplier", 801).getString("isselect"));
        assertEquals("0", row(unaudit, "src_enrollsupplier", 802).getString("isaptitude"));
        assertEquals("A", row(unaudit, "src_scoretask", 603).getString("bizstatus"));
        assertEquals("C", row(unaudit, "src_purlistf7", 902).getString("entrystatus"));
    }

    private static final String INIT_PRICE = "'pds_sourcetype':[{'id':9,'number':'C0109'},{'id':1,'number':'C0101'}],"
            + "'src_project':[{'id':1,'billstatus':'B','sourcetype':" + ref("pds_sourcetype", 9) + ",'entrymainflow':[{'id':71,'bizobject':'src_decision',"
            + "'flowbillstatus':'A','entrysubflow':[{'id':72,'subbizobject':'src_contract','subflowbillstatus':'C'}]}]},"
            + "{'id':2,'billstatus':'B','sourcetype':" + ref("pds_sourcetype", 1) + "}],'bd_supplier':[{'id':11},{'id':12}],"
            + "'src_purlistf7':[" + quote(901, 1, 11, 31, "A", "10") + "," + quote(902, 1, 12, 32, "A", "5") + "," + quote(903, 2, 11, 33, "A", "7") + "],"
            + "'src_decisionsum_sup':[{'id':81,'parentid':'2'}]";

    @Test
    void initPriceAuditWinsEveryInputPriceQuoteAndAuditsTheDecisionNodeThenUnauditReverts() throws Exception {
        RunnerSupport audit = RunnerSupport.run("{" + INIT_PRICE + "}", "--entity", "src_project", "--ids", "1,2", "--op", "audit",
                "--plugin", PKG + "SrcProjectInitPriceAuditOp");
        assertEquals("C", row(audit, "src_purlistf7", 902).getString("entrystatus"));
        assertEquals("1", row(audit, "src_purlistf7", 902).getString("result"));
        assertEquals(0, row(audit, "src_purlistf7", 902).getBigDecimal("localtaxamount").compareTo(BigDecimal.valueOf(100)));
        assertEquals("A", row(audit, "src_purlistf7", 903).getString("entrystatus"));
        assertEquals("C", row(audit, "src_project", 1).getJSONArray("entrymainflow").getJSONObject(0).getString("flowbillstatus"));
        JSONObject summary = row(audit, "src_decisionsum_sup", 904);
        assertEquals(0, summary.getBigDecimal("sumamount").compareTo(BigDecimal.valueOf(300)));
        assertEquals(0, summary.getJSONArray("entryentity").getJSONObject(1).getBigDecimal("orderratio").compareTo(new BigDecimal("33.33")));
        RunnerSupport unaudit = RunnerSupport.run(audit.data.toJSONString(), "--entity", "src_project", "--ids", "1,2",
                "--op", "unaudit", "--plugin", PKG + "SrcProjectInitPriceUnAuditOp");
        assertEquals("A", row(unaudit, "src_purlistf7", 901).getString("entrystatus"));
        JSONObject node = row(unaudit, "src_project", 1).getJSONArray("entrymainflow").getJSONObject(0);
        assertEquals("A", node.getString("flowbillstatus"));
        assertEquals("A", node.getJSONArray("entrysubflow").getJSONObject(0).getString("subflowbillstatus"));
        assertEquals(1, unaudit.data.getJSONArray("src_decisionsum_sup").size());
        assertEquals(81, unaudit.data.getJSONArray("src_decisionsum_sup").getJSONObject(0).getIntValue("id"));
    }
}
