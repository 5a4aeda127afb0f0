/*
 * Runs each operation plug-in through RunnerSupport.run with command-line style flags and the
 * plug-in's fully qualified class name. The tests then check the resulting data and the printed
 * output. Several tests pass the data one run leaves as the input to the next run. The status
 * helper reads rows by array position, so the assertions rely on the row order of each data set.
 */
package kd.scm.src.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.host.RunnerSupport;

/** Each operation plug-in run from the start as the host runs it. */
class SrcOperationPluginsTest {

    private static final String PKG = "kd.scm.src.opplugin.";

    /**
     * index is the row's position in the entity's array, not its id.
     */
    private static String status(RunnerSupport run, String entity, int index, String field) {
        return run.data.getJSONArray(entity).getJSONObject(index).getString(field);
    }

    @Test
    void listCompareNetSubmitNeedsAWinningSupplier() throws Exception {
        // Bill 1 has a winner (result 1, order ratio 100). Bills 2 and 3 have none.
        String data = "{'src_listcomparenet':[{'id':1,'billstatus':'A','entryentity':[{'id':11,'result':'1','orderratio':100}]},"
                + "{'id':2,'billstatus':'A','entryentity':[{'id':21,'result':'0','orderratio':0}]},"
                + "{'id':3,'billstatus':'A','entryentity':[{'id':31,'result':'0','orderratio':0}]}]}";
        RunnerSupport run = RunnerSupport.run(data, "--entity", "src_listcomparenet", "--ids", "1,2,3", "--op", "submit",
                "--plugin", PKG + "SrcListCompareNetOp");
        assertTrue(run.output.contains("Error: bill 2: 至少有一个中标供应商。"), run.output);
        // the bill after one without a winner is checked too
        assertTrue(run.output.contains("Error: bill 3: 至少有一个中标供应商。"), run.output);
        // Only bill 1 is submitted. The two refused bills stay at A.
        assertEquals("B", status(run, "src_listcomparenet", 0, "billstatus"));
        assertEquals("A", status(run, "src_listcomparenet", 1, "billstatus"));
        assertEquals("A", status(run, "src_listcomparenet", 2, "billstatus"));
    }

    @Test
    void settingTemplateSaveStopsRepeatedComponents() throws Exception {
        // Bill 2 lists component 5 twice, at its first and third entries.
        String data = "{'bos_entityobject':[{'id':1,'number':'src_purlist'},{'id':2,'number':'src_bidfile'}],"
                + "'src_component':[{'id':5,'bizobject':{'_entity':'bos_entityobject','id':1}},"
                + "{'id':6,'bizobject':{'_entity':'bos_entityobject','id':2}}],"
                + "'src_settingtpl':[{'id':1,'compentry':[{'id':11,'component':{'_entity':'src_component','id':5}},"
                + "{'id':12,'component':{'_entity':'src_component','id':6}}]},"
                + "{'id':2,'compentry':[{'id':21,'component':{'_entity':'src_component','id':5}},"
                + "{'id':22,'component':{'_entity':'src_component','id':6}},{'id':23,'component':{'_entity':'src_component','id':5}}]},"
                + "{'id':3,'compentry':[]}]}";
        // bill 3, with no components, comes first: the bills after it are still checked
        RunnerSupport run = RunnerSupport.run(data, "--entity", "src_settingtpl", "--ids", "3,1,2", "--op", "save",
                "--plugin", PKG + "SrcSettingTplSaveOp");
        // "第3行" points to entry 23, the third row, which repeats component 5.
        assertTrue(run.output.contains("Error: bill 2: 第3行数据重复，请修改。"), run.output);
        // Bills 3 and 1 pass; bill 2 does not.
        assertTrue(run.output.contains("done: [3, 1]"), run.output);
    }

    @Test
    void billTemplateDeleteRemovesTheComponentsData() throws Exception {
        // Template 9 has one component for src_purlistf7 and one whose business object is blank.
        String data = "{'src_settingtpl':[{'id':9,'compentry':[{'id':91,'bizobject':'src_purlistf7'},{'id':92,'bizobject':' '}]}],"
                + "'src_project':[{'id':1,'template':{'_entity':'src_settingtpl','id':9}},{'id':2,'template':{'_entity':'src_settingtpl','id':9}},"
                + "{'id':3,'template':{'_entity':'src_settingtpl','id':9}}],"
                + "'src_purlistf7':[{'id':31,'parentid':1},{'id':32,'parentid':2},{'id':33,'parentid':3}]}";
        // Deleting projects 1 and 2 also removes their src_purlistf7 rows, 31 and 32.
        RunnerSupport run = RunnerSupport.run(data, "--entity", "src_project", "--ids", "1,2", "--op", "delete",
                "--plugin", PKG + "SrcBillCompTplDeleteOp");
        assertEquals(1, run.data.getJSONArray("src_project").size());
        JSONArray left = run.data.getJSONArray("src_purlistf7");
        assertEquals(1, left.size());
        assertEquals(3, left.getJSONObject(0).getIntValue("parentid"));
    }

    @Test
    void directPurchaseMovesItsBizStatusAndRefusesWhatItChecks() throws Exception {
        String data = "{'src_directpur':[{'id':1,'billstatus':'A','attachentry':[{'id':11,'packfiletype':'1'}]},"
                + "{'id':2,'billstatus':'A','attachentry':[{'id':21,'packfiletype':'2'}]}]}";
        // Operations and expected bizstatus values alternate, so the loop steps by two through
        // save→A, submit→B and audit→C.
        String[] expected = {"save", "A", "submit", "B", "audit", "C"};
        for (int i = 0; i < expected.length; i += 2) {
            RunnerSupport run = RunnerSupport.run(data, "--entity", "src_directpur", "--ids", "1", "--op", expected[i],
                    "--plugin", PKG + "SrcDirectPurOp");
            assertEquals(expected[i + 1], status(run, "src_directpur", 0, "bizstatus"));
            // Each step's result becomes the next step's input, so submit sees the saved bill and
            // audit sees the submitted one.
            data = run.data.toJSONString();
        }
        // Unaudit with two bills selected is refused with a single-record message, and bill 1
        // stays audited (C).
        RunnerSupport two = RunnerSupport.run(data, "--entity", "src_directpur", "--ids", "1,2", "--op", "unaudit",
                "--plugin", PKG + "SrcDirectPurOp");
        assertTrue(two.output.contains("message: 请选择一条记录。"), two.output);
        assertEquals("C", status(two, "src_directpur", 0, "billstatus"));
        // Bill 2 is still at A in the carried data. Its only attachment has file type 2, which
        // fails the attachment check.
        RunnerSupport noInvoice = RunnerSupport.run(data, "--entity", "src_directpur", "--ids", "2", "--op", "submit",
                "--plugin", PKG + "SrcDirectPurOp");
        assertTrue(noInvoice.output.contains("message: 请录入附件，文件类型为发票/送货单/报价单。"), noInvoice.output);
        assertEquals("A", status(noInvoice, "src_directpur", 1, "billstatus"));
    }

    @Test
    void inviteSupplierUnauditDeletesItsBidOpeningSuppliers() throws Exception {
        String data = "{'src_invitesupplier':[{'id':1,'billstatus':'C'},{'id':2,'billstatus':'C'}],"
                + "'src_bidopensupplier':[{'id':31,'billid':1},{'id':32,'billid':1},{'id':33,'billid':2}]}";
        // Unauditing invitation 1 deletes its bid-opening suppliers 31 and 32, keeps 33, which
        // belongs to invitation 2, and returns the bill to A.
        RunnerSupport run = RunnerSupport.run(data, "--entity", "src_invitesupplier", "--ids", "1", "--op", "unaudit",
                "--plugin", PKG + "SrcInviteSupplierAssUnAuditOp");
        JSONArray left = run.data.getJSONArray("src_bidopensupplier");
        assertEquals(1, left.size());
        assertEquals(33, left.getJSONObject(0).getIntValue("id"));
        assertEquals("A", status(run, "src_invitesupplier", 0, "billstatus"));
    }

    @Test
    void submitPluginsWithoutLogicOnlySubmit() throws Exception {
        String data = "{'src_bidproject':[{'id':1,'billstatus':'A','name':'P1'},{'id':2,'billstatus':'A','name':'P2'}]}";
        // Both plug-ins are expected to change nothing but the submit status.
        for (String plugin : new String[] {"SrcBidComponentSubmitOp", "SrcProjectBaseSubOp"}) {
            RunnerSupport run = RunnerSupport.run(data, "--entity", "src_bidproject", "--ids", "1,2", "--op", "submit",
                    "--plugin", PKG + plugin);
            // The expected JSON is the input with quotes normalised and every "A" value turned
            // into "B". This passes only if toJSONString keeps the key order and adds no spaces.
            assertEquals(data.replace('\'', '"').replace("\"A\"", "\"B\""),
                    run.data.toJSONString());
        }
    }
}
