/*
 * Drives the expert registration's data handling in four ways, each read from the fixture
 * examples/regexpert.json. An audit runs through SrcRegExpertAuditOp, and the dispatch service
 * PurDataHandleService.doPurDataHandle is called directly. The returnedit and teminate operations
 * run with the event service, and contracts are pushed to purchase orders. Most tests go through
 * RunnerSupport. The dispatch test loads the fixture itself with DataStore.loadJson.
 */
package kd.scm.src.opplugin.action;

import static kd.bos.host.RunnerSupport.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.RunnerSupport;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.store.DataStore;
import kd.scm.src.opplugin.SrcRegExpertAuditOp;

/** The expert registration's audit (data-handling actions), its event plug-in and the contract push. */
class SrcRegExpertActionsTest {

    /**
     * Passed as --event so that the return and terminate operations call this service.
     */
    private static final String EVENT = "kd.scm.src.opplugin.action.SrcRegExpertReturnEventService";

    /**
     * Read fresh on each call, relative to the working directory, so tests cannot see each other's
     * changes.
     */
    private static String data() throws Exception {
        return new String(Files.readAllBytes(Paths.get("examples/regexpert.json")), "UTF-8");
    }

    @Test
    void auditRunsTheConfiguredActionsUntilOneFails() throws Exception {
        // Bills 501 and 503 are audited together as user 1; the first runs all actions and the
        // second stops partway.
        RunnerSupport run = RunnerSupport.plugin(data(), "src_regexpert", "501,503", "audit",
                SrcRegExpertAuditOp.class, "--user", "1");
        JSONObject done = row(run, "src_regexpert", 501);
        // All four configured actions succeed for 501, and the summary is written into
        // executeresult.
        assertEquals("4 actions done.", done.getString("executeresult"));
        assertEquals("C", done.getString("auditstatus"));
        // The created user is found through the bill's user link.
        long user = done.getLongValue("user");
        JSONObject bdUser = row(run, "bos_user", user);
        assertEquals("U0008", bdUser.getString("number"));
        assertEquals("110101199001011234", bdUser.getString("idcard"));
        assertEquals("/img/zs.png", bdUser.getString("picturefield"));
        // Two user-role rows exist after the audit, and EXPERTROLE is among them.
        assertEquals(2, run.data.getJSONArray("perm_userrole").size());
        assertTrue(run.data.getJSONArray("perm_userrole").toJSONString().contains("EXPERTROLE"));
        // the expert (the last action, seq 4, first in the rows) is made after the user: it has them
        JSONArray experts = run.data.getJSONArray("src_expert");
        assertEquals(2, experts.size());
        assertEquals(user, experts.getJSONObject(1).getLongValue("user"));
        JSONObject stopped = row(run, "src_regexpert", 503);
        // The result names the failing action and its message. The bill's billstatus reads C.
        assertEquals("SrcExpertUserAuthAction: 用户角色授权失败，组织获取失败或者用户创建失败。", stopped.getString("executeresult"));
        assertEquals("C", stopped.getString("billstatus"));
    }

    @Test
    void actionsRunInTheirConfiguredSeq() throws Exception {
        // The text replace moves the seq-3 action to seq 0, so it runs first. It depends on the
        // exact spacing in the fixture; if nothing matches, the order is unchanged and the test
        // fails.
        String authFirst = data().replace("\"seq\": 3", "\"seq\": 0");
        RunnerSupport run = RunnerSupport.plugin(authFirst, "src_regexpert", "501", "audit",
                SrcRegExpertAuditOp.class, "--user", "1");
        JSONObject bill = row(run, "src_regexpert", 501);
        assertEquals("SrcExpertUserAuthAction: 用户角色授权失败，组织获取失败或者用户创建失败。", bill.getString("executeresult"));
        // Run before any user is made, the auth action fails, and auditstatus is B.
        assertEquals("B", bill.getString("auditstatus"));
        // No user is made: one bos_user row, as before the run.
        assertEquals(1, run.data.getJSONArray("bos_user").size());
    }

    @Test
    void aMissingSourceBillStopsWithItsMessage() throws Exception {
        DataStore.loadJson(data());
        // Source bill 999 is not in the fixture, so the first action cannot find it.
        String args = "{\"sourceBillId\":\"999\",\"sourceBillkey\":\"src_regexpert\",\"sourceBillResultFiled\":\"executeresult\","
                + "\"sourceBillType\":\"srcregexpertaudit\",\"taskConfigId\":1}";
        Map<?, ?> result = (Map<?, ?>) DispatchServiceHelper.invokeBizService("scm", "pbd", "PurDataHandleService",
                "doPurDataHandle", args);
        // The result map reports failure under the key "succed".
        assertEquals(Boolean.FALSE, result.get("succed"));
        assertEquals("SrcRegExpertStatusUpdateAction: 源单未找到，请确认数据是否存在。", result.get("message"));
        // Nothing was created: still one bos_user row.
        assertEquals(1, DataStore.select("bos_user", null).size());
    }

    @Test
    void returnedAndTerminatedRegistrationsGetTheirMessage() throws Exception {
        // Each of the three bills gets the event's answer, and the output logs what is sent.
        RunnerSupport returned = RunnerSupport.run(data(), "--entity", "src_regexpert", "--ids", "501,502,503", "--op",
                "returnedit", "--event", EVENT);
        // Bill 501, answer 1, gets an SMS with the returned text.
        assertTrue(returned.output.contains("bill 501: answer 1\n  sms to 13812345678: 您提交的注册资料已被退回"), returned.output);
        assertTrue(returned.output.contains("修改资料后提交。 https://srm.example.com/portal\nbill 502"), returned.output);
        // Another bill on the same run gets an email with a title.
        assertTrue(returned.output.contains("  email to ww@example.com, title 【注册结果通知】: 您提交的注册资料已被退回"), returned.output);
        // Bill 503, answer 3, sends nothing before the data is written.
        assertTrue(returned.output.contains("bill 503: answer 3\ndata written"), returned.output);
        // Two messages were sent, so two delivery rows exist.
        assertEquals(2, returned.data.getJSONArray("msg_delivery").size());
        // The operation key teminate is used as it stands.
        RunnerSupport terminated = RunnerSupport.run(data(), "--entity", "src_regexpert", "--ids", "501", "--op",
                "teminate", "--event", EVENT);
        // The terminate text ends at the sentence, with nothing appended before the data is
        // written.
        assertTrue(terminated.output.contains("修改资料后提交。\ndata written"), terminated.output);
    }

    @Test
    void pushedPurchaseOrdersGetTheDefaultsLeftEmpty() throws Exception {
        // Contracts 801 and 802 are pushed to purchase orders.
        RunnerSupport run = RunnerSupport.run(data(), "--entity", "src_contract", "--ids", "801,802", "--op", "push",
                "--push", "pm_purorderbill");
        assertTrue(run.output.contains("success: true"), run.output);
        JSONArray orders = run.data.getJSONArray("pm_purorderbill");
        // Three order rows exist after the push.
        assertEquals(3, orders.size());
        JSONObject first = orders.getJSONObject(1);
        // Order 1 had these fields empty and gets defaults: exchange rate 1, settlement currency
        // 2, invoice supplier 32 and a non-empty biztime.
        assertEquals(1, first.getIntValue("exchangerate"));
        assertEquals(2, first.getJSONObject("settlecurrency").getIntValue("id"));
        assertEquals(32, first.getJSONObject("invoicesupplier").getIntValue("id"));
        assertFalse(first.getString("biztime").isEmpty());
        // Order 2 already had 7.1, and it keeps it.
        assertEquals("7.1", orders.getJSONObject(2).getString("exchangerate"));
    }
}
