/*
 * Runs each sourcing validator as configured through RunnerSupport and checks which bills it lets
 * through. Most validators share one shape, fed by cases: bill 1's rows meet the check, bill 2's
 * break it, and the stopped bill must carry the given message. The remaining tests cover a
 * validator whose run also changes the written data, and one case that has only a passing bill.
 */
package kd.scm.src.opplugin.validator;

import static kd.bos.host.RunnerSupport.data;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import kd.bos.host.RunnerSupport;

/**
 * The validators of sourcing applications, demands and decisions, run as configured through the
 * runner: bill 1 passes, bill 2 is stopped with the message its check gives.
 */
class SrcApplyAndDecisionValidatorsTest {


    /**
     * Each case gives the validator class, the entity and operation it guards, a JSON fragment
     * with rows for bills 1 and 2, and bill 2's expected message. In the apply submit case, bill
     * 1's delivery date is today at midnight and bill 2 has one dated yesterday at 23:59:59, so
     * only bill 2 is refused. In the apply supplier case, bill 2 lists A, a blank name and B, and
     * the message expects a count of 2.
     */
    static Stream<Arguments> cases() {
        // Codes C0101 and C0111, with names. The name Direct reappears in the decision supplier
        // message for scene S2.
        String sourceTypes = "'pds_sourcetype':[{'id':1,'number':'C0101','name':'Bid'},{'id':11,'number':'C0111','name':'Direct'}]";
        // SrcDemandUnSubmitValidator appears twice, once for unsubmit and once for unaudit, each
        // with its own message. In the notice case, bill 1's notice with biztype 5 passes, while
        // bill 2's notice with biztype D is refused.
        return Stream.of(
                Arguments.of(SrcDecisionSumAmountValidator.class, "src_decision", "submit",
                        "'src_decision':[{'id':1,'sumtaxamount':0,'sumamount':0},{'id':2,'sumtaxamount':0,'sumamount':0}],"
                                + "'src_purlistf7':[{'id':5,'project':{'_entity':'src_project','id':1},'isdiscarded':'1','ispresent':'0'},"
                                + "{'id':6,'project':{'_entity':'src_project','id':2},'isdiscarded':'0','ispresent':'0'}]",
                        "定标未税总价和定标含税总价不能都为0，请确认数量单价是否填写，如填写请点击综合计算或手工填写供应商中标金额后再提交。"),
                Arguments.of(SrcDecisionSupplierValidator.class, "src_decision", "submit", sourceTypes + ","
                        + "'src_decision':[{'id':1,'entry':[{'id':3,'scenename_des1':'S1','purtype':{'_entity':'pds_sourcetype','id':1},'suppliers':[{'id':1},{'id':2}]}]},"
                        + "{'id':2,'entry':[{'id':4,'scenename_des1':'S2','purtype':{'_entity':'pds_sourcetype','id':11},'suppliers':[{'id':1},{'id':2}]}]}]",
                        "S2--Direct：供应商数量为：2，请修改为一个供应商。"),
                Arguments.of(SrcDecisionUnAuditNoticeValidator.class, "src_decision", "unaudit",
                        "'src_decision':[{'id':1},{'id':2}],'sou_notice':["
                                + "{'id':1,'srcbilltype':'src_decision','srcbillid':1,'biztype':'5','isallowoperate':false},"
                                + "{'id':2,'srcbilltype':'src_decision','srcbillid':2,'biztype':'D','isallowoperate':true}]",
                        "此项目已发送公告，请先反审核并删除相应公告后再操作。"),
                Arguments.of(SrcDecisionWinSupplierValidator.class, "src_decision", "submit", sourceTypes + ","
                        + "'src_project':[{'id':9,'sourcetype':{'_entity':'pds_sourcetype','id':1}}],"
                        + "'src_decision':[{'id':1,'pentitykey':'src_decision','projectf7':{'_entity':'src_project','id':9},"
                        + "'entryentity':[{'id':3},{'id':4,'taxamount':5}]},"
                        + "{'id':2,'pentitykey':'src_decision','projectf7':{'_entity':'src_project','id':9},'entryentity':[{'id':5,'amount':0}]}]",
                        "中标未税金额、中标未税占比、中标含税金额、中标含税占比均为0，请综合计算后再提交。"),
                Arguments.of(SrcBatchDecisionAuditValidator.class, "src_decision", "submit",
                        "'pds_flowconfig':[{'id':1,'paramentry':[{'id':1,'paramkey':'isbatchdecision','paramvalue':'true'}]}],"
                                + "'pds_biznode':[{'id':7,'number':'N07'}],'pds_template':[{'id':1,'biznode':{'_entity':'pds_biznode','id':7}}],"
                                + "'src_decision':[{'id':1,'srctype':{'_entity':'pds_flowconfig','id':1}},{'id':2,'srctype':{'_entity':'pds_flowconfig','id':1}}],"
                                + "'src_batchdecision':[{'id':1,'project':1,'billstatus':'C','template':{'_entity':'pds_template','id':1}},"
                                + "{'id':2,'project':2,'billstatus':'B','template':{'_entity':'pds_template','id':1}}]",
                        "该项目关联的分批定标单没有全部审核，请先审核后，再提交。"),
                Arguments.of(SrcApplySubmitSourceFolowValidator.class, "src_apply", "submit",
                        "'bd_org':[{'id':1}],'src_apply':[{'id':1,'isproject':'1','srctype2':{'_entity':'pds_flowconfig','id':1},"
                                + "'entryentity':[{'id':3,'entryorg':{'_entity':'bd_org','id':1}}]},{'id':2,'isproject':'1','entryentity':[{'id':4}]}]",
                        "该寻源申请审核后将下推项目启动，寻源流程不允许为空。该寻源申请审核后将下推项目启动，申请信息的采购组织不允许为空。"),
                Arguments.of(SrcApplySubmitValidator.class, "src_apply", "submit",
                        "'src_apply':[{'id':1},{'id':2}],'src_detail':[{'id':1,'billid':1,'arrivedate':'" + LocalDate.now()
                                + " 00:00:00'},{'id':2,'billid':2},{'id':3,'billid':2,'arrivedate':'" + LocalDate.now().minusDays(1) + " 23:59:59'}]",
                        "申请信息的交货日期应大于当前日期，请修改后再提交。"),
                Arguments.of(SrcApplySupplierValidator.class, "src_apply", "submit", sourceTypes + ","
                        + "'src_apply':[{'id':1,'isproject':'1','sourcetype2':{'_entity':'pds_sourcetype','id':11},'entrysupplier':[{'id':3,'supname':'A'},{'id':4,'supname':' '}]},"
                        + "{'id':2,'isproject':'1','sourcetype2':{'_entity':'pds_sourcetype','id':11},'entrysupplier':[{'id':5,'supname':'A'},{'id':6,'supname':''},{'id':7,'supname':'B'}]}]",
                        "核价/紧急采购/网购比价/价格录入的供应商最多一个，当前供应商数量为：2，请修改为一个供应商。"),
                Arguments.of(SrcApplyUnAuditProjectValidator.class, "src_apply", "unaudit",
                        "'src_apply':[{'id':1,'isproject':'1'},{'id':2,'isproject':'1'}],'src_project':["
                                + "{'id':1,'srcapply':{'_entity':'src_apply','id':1},'bizstatus':'D'},{'id':2,'srcapply':{'_entity':'src_apply','id':2},'bizstatus':'B'}]",
                        "该寻源申请已下推项目启动，不允许反审核，请删除对应的项目启动后再反审核。"),
                Arguments.of(SrcApplyUnSubmitValidator.class, "src_apply", "unsubmit",
                        "'src_apply':[{'id':1},{'id':2}],'src_detail':[{'id':1,'billid':1,'demandstatus':'A'},{'id':2,'billid':2,'demandstatus':'B'}]",
                        "已下推项目立项，不允许撤销。请删除对应的项目立项后再撤销。"),
                Arguments.of(SrcDemandUnSubmitValidator.class, "src_demand", "unsubmit",
                        "'src_demand':[{'id':1},{'id':2}],'src_project':[{'id':1,'source':1,'bizstatus':'E'},{'id':2,'source':2,'bizstatus':'B'}]",
                        "已下推项目启动，不允许撤销，请删除对应的项目启动后再撤销。"),
                Arguments.of(SrcDemandUnSubmitValidator.class, "src_demand", "unaudit",
                        "'src_demand':[{'id':1},{'id':2}],'src_project':[{'id':2,'source':2,'bizstatus':'A'}]",
                        "已下推项目启动，不允许反审核。请删除对应的项目启动后再反审核。"));
    }

    @ParameterizedTest
    @MethodSource("cases")
    void passesAndStops(Class<?> validator, String entity, String op, String rows, String message) throws Exception {
        // Builds the runner's input from the validator class, entity, operation and rows.
        String json = data(validator, entity, op, rows);
        // Asserts that bill 1 passes and bill 2 stops with message.
        RunnerSupport.assertPassesOneStopsTwo(json, entity, op, message);
    }

    /** Only an audited (sent) notice made from this very bill blocks the unaudit. */
    @Test
    void sentNoticeToSuppliersBlocksUnaudit() throws Exception {
        // Notice 1 is for bill 1 but only at B. Notice 2 has bill id 1 but source type
        // src_project. Only notice 3, for src_decision bill 2 at C, matches and is audited.
        String json = data(SrcDecisionUnAuditNoticeSupValidator.class, "src_decision", "unaudit",
                "'src_decision':[{'id':1},{'id':2}],'pds_noticesupplier':["
                        + "{'id':1,'srcbilltype':'src_decision','srcbillid':1,'billstatus':'B'},"
                        + "{'id':2,'srcbilltype':'src_project','srcbillid':1,'billstatus':'C'},"
                        + "{'id':3,'srcbilltype':'src_decision','srcbillid':2,'billstatus':'C'}]");
        RunnerSupport.assertPassesOneStopsTwo(json, "src_decision", "unaudit", "已发通知书，不允许反审核。");
    }

    /** A refused unaudit keeps the demand's link to its preproject; an allowed one clears and saves it. */
    @Test
    void demandUnauditClearsParentWhenAllowed() throws Exception {
        // Both demands start linked to preproject 9. The preproject with source 1 is at D and the
        // one with source 2 at A; bill 2 is the one expected to be refused.
        String json = data(SrcDemandUnAuditValidatorPreProject.class, "src_demand", "unaudit",
                "'src_demand':[{'id':1,'parentid':'9'},{'id':2,'parentid':'9'}],"
                        + "'src_preproject':[{'id':1,'source':1,'bizstatus':'D'},{'id':2,'source':2,'bizstatus':'A'}]");
        // Runs the configured validators directly over both bills, because the data written
        // afterwards is checked as well as the verdicts.
        RunnerSupport allowed = RunnerSupport.run(json, "--entity", "src_demand", "--ids", "1,2", "--op", "unaudit",
                "--validate", "configured");
        // Keeps only the per-bill lines, from bill 1 up to the data-written line, so the rest of
        // the output cannot affect the match.
        assertEquals("bill 1: passed\nbill 2: 已下推寻源立项，不允许反审核，请先删除对应的寻源项目后再反审核。", allowed.output
                .substring(allowed.output.indexOf("bill 1"), allowed.output.indexOf("\ndata written")).trim());
        // Bill 1 passed and loses its parentid in the written data; the refused bill 2 keeps 9.
        assertEquals(null, allowed.data.getJSONArray("src_demand").getJSONObject(0).get("parentid"));
        assertEquals("9", allowed.data.getJSONArray("src_demand").getJSONObject(1).get("parentid"));
    }

    /** The amounts compared are both the stored source's total, so a stored bill passes. */
    @Test
    void directAndCompeteSubmitPasses() throws Exception {
        // Direct bill 1 takes apply 5, with a sumtaxamount of 100, as its source.
        String json = data(SrcDireAndComSubValidator.class, "src_direct", "submit",
                "'src_apply':[{'id':5,'sumtaxamount':100}],'src_direct':[{'id':1,'source':{'_entity':'src_apply','id':5}}]");
        // Validates bill 1 alone and expects the plain passed verdict.
        assertEquals("passed", RunnerSupport.validate(json, "src_direct", 1, "submit"));
    }
}
