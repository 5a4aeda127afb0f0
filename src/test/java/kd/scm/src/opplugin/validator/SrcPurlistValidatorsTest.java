/*
 * Runs each purchase list validator through RunnerSupport with two bills built so that bill 1
 * meets the rule and bill 2 breaks it. cases() and tiers() supply the validator, entity,
 * operation, rows and expected message; the two parameterized methods turn them into runner input
 * with data() and check them with assertPassesOneStopsTwo, the tier cases inside a bill form whose
 * parent is project 5. The remaining tests call validate() on a single bill and compare its result
 * with the literal "passed" or a message, showing when tier checks are skipped, when an unaudit
 * goes through, and that SrcPackageValidator stops nothing here.
 */
package kd.scm.src.opplugin.validator;

import static kd.bos.host.RunnerSupport.data;
import static kd.bos.host.RunnerSupport.ref;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import kd.bos.host.RunnerSupport;

/**
 * The purchase list validators (amounts, cost details, discards, exchange rates, materials, price
 * limits, packages, quantity tiers, unaudit), run as configured through the runner: bill 1 passes,
 * bill 2 is stopped with the message its check gives.
 */
class SrcPurlistValidatorsTest {

    /**
     * Entity most cases run on; the tier tests pass it both to data() and to the runner calls.
     */
    private static final String STAND = "src_purlist_stand";
    /**
     * Currencies 7, 8 and 9 are CNY, USD and EUR; only CNY sets amtprecision 2, and the names are
     * what the exchange rate messages print.
     */
    private static final String CURRENCIES = "'bd_currency':[{'id':7,'name':'CNY','amtprecision':2},"
            + "{'id':8,'name':'USD'},{'id':9,'name':'EUR'}]";

    /** Two bills of the entity, each with these fields and entry rows (JSON objects without braces). */
    private static String bills(String entity, String head1, String rows1, String head2, String rows2) {
        // head1 and head2 go straight in front of 'entryentity', so a non-empty head must end with
        // a comma, as quote, project and flow do; an empty head gives
        // {'id':1,'entryentity':[...]}. Bill ids are fixed at 1 and 2.
        return "'" + entity + "':[{'id':1," + head1 + "'entryentity':[" + rows1 + "]},{'id':2," + head2
                + "'entryentity':[" + rows2 + "]}]";
    }

    private static String rates(String currency, String loccurr) {
        // Parses both ids as longs, so a non-numeric id throws NumberFormatException; rates("8",
        // "7") links a USD quote currency to a CNY local currency.
        return "'currency':" + ref("bd_currency", Long.parseLong(currency)) + ",'loccurr':"
                + ref("bd_currency", Long.parseLong(loccurr));
    }

    /**
     * Each case also carries its operation, because the unaudit case runs under unaudit and the
     * others under submit. In the cost detail case bill 2's second row has costdetail '0', and the
     * message names entry 2.
     */
    static Stream<Arguments> cases() {
        // Shared by both bills of the rounding case, so the bills differ only in the stated
        // taxamount: bill 2's 30.01 is one cent off the computed 30.02.
        String quote = "'pentitykey':'tnd_quotebill','taxtype':'1','decisiontype':'1',";
        // Points both bills at project 5, whose tieredtype the tiers2 or tiers3 fragment sets.
        String project = "'projectf7':" + ref("src_project", 5) + ",";
        // Type 2 ranges come from a row's qtyfrom/qtyto: bill 2's 5 to 5 is stopped, so equal
        // bounds fail the less-than rule.
        String tiers2 = "'src_project':[{'id':5,'tieredtype':'2'}],";
        // Type 3 ranges come from each sub row's tieredqtyfrom/tieredqtyto; bill 2's only sub row
        // runs from 10 down to 5.
        String tiers3 = "'src_project':[{'id':5,'tieredtype':'3'}],";
        // Both materials have status C, so only enable separates them: material 3 is enabled and
        // material 4 is not. In bill 2 the disabled M2 first appears discarded in row 1, then M2
        // in row 3 is the one reported.
        String material = "'bd_material':[{'id':3,'name':'M1','enable':true,'status':'C'},"
                + "{'id':4,'name':'M2','enable':false,'status':'C'}],";
        // The src_purlist sub node has subisaudit false; purlistWithItsOwnAuditIsNotStopped sets
        // it true to show the opposite outcome.
        String flow = "'entrymainflow':[{'id':9,'bizobject':'src_project','entrysubflow':[{'id':10,"
                + "'subbizobject':'src_purlist','subisaudit':false}]}],";
        // In the max price case bill 2's message names row 2, whose maxtaxamount 113 is below its
        // maxamount 120, and not row 1, whose maxtaxprice is 0. The second package case stops bill
        // 2 on its packageless row 2, while bill 1 passes with no packages under src_project and
        // managetype 1. In the last case bd_exrate holds only USD to CNY at 7, so bill 1 passes
        // and bill 2's two EUR rows produce one message.
        return Stream.of(
                // 10.005 x 3 rounds to 30.02 at the currency's 2 decimals.
                Arguments.of(SrcPurListStandCalValidator.class, STAND, "submit", CURRENCIES + "," + bills(STAND, quote,
                        "{'id':3,'qty':3,'taxprice':10.005,'taxamount':30.02,'currency':" + ref("bd_currency", 7) + "}",
                        quote, "{'id':4,'qty':3,'taxprice':10.005,'taxamount':30.01,'currency':" + ref("bd_currency", 7) + "}"),
                        "第1行报价未税金额/价税合计与实际公式计算不一致，请重新录入报价。"),
                Arguments.of(SrcPurlistCostDetailValidator.class, STAND, "submit", "'pds_flowconfig':[{'id':6,"
                        + "'paramentry':[{'id':1,'paramkey':'isEnableCostDetail','paramvalue':'true'}]}],"
                        + "'src_project':[{'id':5,'srctype':" + ref("pds_flowconfig", 6) + "}]," + bills(STAND, project,
                        "{'id':3,'costdetail':'1'}", project, "{'id':4,'costdetail':'1'},{'id':5,'costdetail':'0'}"),
                        "标的2：成本明细未处理。"),
                Arguments.of(SrcPurlistDiscardValidator.class, STAND, "submit", bills(STAND, "'pentitykey':'tnd_tenderbill',",
                        "{'id':3,'isdiscarded':true},{'id':4,'isdiscarded':false}", "'pentitykey':'tnd_tenderbill',",
                        "{'id':5,'isdiscarded':true}"), "该采购清单的所有标的均已弃标，不能允许投标。"),
                // Project 1's rows have a rate or need none; project 2's USD row has none.
                Arguments.of(SrcPurlistExchrateValidator.class, "src_project", "submit", CURRENCIES + ","
                        + "'src_project':[{'id':1},{'id':2}],'src_purlistf7':["
                        + "{'id':3,'project':" + ref("src_project", 1) + ",'entrystatus':'C','isdiscarded':false,'exrate':7," + rates("8", "7") + "},"
                        + "{'id':4,'project':" + ref("src_project", 1) + ",'entrystatus':'C','isdiscarded':false,'exrate':0," + rates("7", "7") + "},"
                        + "{'id':5,'project':" + ref("src_project", 2) + ",'entrystatus':'C','isdiscarded':false,'exrate':0," + rates("8", "7") + "}]",
                        "请先维护供应商的报价币种与本币的汇率，然后再进行综合计算或提交，明细如下：\n报价币种“USD”与本币“CNY”的汇率。。"),
                // A discarded row is skipped but counted.
                Arguments.of(SrcPurlistMaterialValidValidator.class, "src_purlist", "submit", material + bills("src_purlist", "",
                        "{'id':5,'material':" + ref("bd_material", 3) + ",'isdiscarded':false},{'id':6,'material':"
                                + ref("bd_material", 4) + ",'isdiscarded':true}",
                        "", "{'id':7,'material':" + ref("bd_material", 4) + ",'isdiscarded':true},{'id':8,'material':"
                                + ref("bd_material", 3) + "},{'id':9,'material':" + ref("bd_material", 4) + "}"),
                        "第3行, M2已被禁用或未审核，不允许提交。"),
                // A pre-project's rows are those of its demand component; bill 2 has none.
                Arguments.of(SrcPurlistMaterialValidValidator.class, "src_preproject", "submit", material
                        + "'src_preproject':[{'id':1},{'id':2}],'src_demand_comp':[{'id':5,'parentid':'1','entryentity':"
                        + "[{'id':6,'material1':" + ref("bd_material", 3) + "}]}]", "标的分录为空，不允许提交。"),
                Arguments.of(SrcPurlistMaxPriceValidator.class, STAND, "submit", bills(STAND, "'pentitykey':'src_purlist',",
                        "{'id':3,'maxprice':100,'maxtaxprice':113}", "'pentitykey':'src_purlist',",
                        "{'id':4,'maxprice':100,'maxtaxprice':0},{'id':5,'maxamount':120,'maxtaxamount':113}"),
                        "第2行,含税起标单价(金额)必须大于或等于未税起标单价(金额)。"),
                Arguments.of(SrcPurlistPackageValidator.class, STAND, "submit", bills(STAND, "'pentitykey':'src_project','managetype':'1',",
                        "{'id':3,'packagename':'ByItem'},{'id':4,'packagename':'ByItem'}", "'pentitykey':'src_project','managetype':'1',",
                        "{'id':5,'packagename':'ByItem'},{'id':6,'packagename':'P1'}"),
                        "如果存在名称为ByItem的标段，则所有的标段名称必须为“ByItem”。"),
                Arguments.of(SrcPurlistPackageValidator.class, STAND, "submit", bills(STAND, "'pentitykey':'src_project','managetype':'1',",
                        "{'id':3},{'id':4}", "'pentitykey':'src_purlist','managetype':'2',", "{'id':5,'packagename':'P1'},{'id':6}"),
                        "第2行标段不能为空。"),
                Arguments.of(SrcPurlistTieredQtyRangeValidator.class, STAND, "submit", tiers2 + bills(STAND, project,
                        "{'id':3,'qtyfrom':0,'qtyto':100}", project, "{'id':4,'qtyfrom':5,'qtyto':5}"),
                        "标的1：“阶梯数量从”应小于“阶梯数量至”"),
                // The last tier of bill 1 is open (to 0).
                Arguments.of(SrcPurlistTieredQtyRangeValidator.class, STAND, "submit", tiers3 + bills(STAND, project,
                        "{'id':3,'subentryentity':[{'id':4,'tieredqtyfrom':0,'tieredqtyto':10},{'id':5,'tieredqtyfrom':10,'tieredqtyto':0}]}",
                        project, "{'id':6,'subentryentity':[{'id':7,'tieredqtyfrom':10,'tieredqtyto':5}]}"),
                        "标的1-阶梯1：“阶梯数量从”应小于“阶梯数量至”。"),
                Arguments.of(SrcPurlistUnAuditValidator.class, "src_purlist", "unaudit", "'src_project':[{'id':1,'billstatus':'A'},"
                        + "{'id':2,'billstatus':'B'}]," + bills("src_purlist", flow, "", flow, ""),
                        "项目启动已提交，不允许反审核采购清单。"),
                Arguments.of(SrcProjectExchrateValidator.class, STAND, "submit", CURRENCIES + ",'bd_exrate':[{'id':1,'orgcur':"
                        + ref("bd_currency", 8) + ",'cur':" + ref("bd_currency", 7) + ",'excval':7}]," + bills(STAND,
                        "'pentitykey':'src_project',", "{'id':3," + rates("8", "7") + "},{'id':4," + rates("7", "7") + "}",
                        "'pentitykey':'src_project',", "{'id':5," + rates("9", "7") + "},{'id':6," + rates("9", "7") + "}"),
                        "请维护汇率: EUR兑CNY。"));
    }

    /**
     * Unlike the other tests, the operation is a parameter here, since the cases mix submit and
     * unaudit.
     */
    @ParameterizedTest(name = "{0} on {1}")
    @MethodSource("cases")
    void passesBillOneAndStopsBillTwo(Class<?> validator, String entity, String op, String rows, String message)
            throws Exception {
        String json = data(validator, entity, op, rows);
        RunnerSupport.assertPassesOneStopsTwo(json, entity, op, message);
    }

    /** Bill 1's tiers join up; bill 2's do not. Type 2 tiers are rows of one material, type 3 a row's sub rows. */
    static Stream<Arguments> tiers() {
        // Material A's tiers 0–100 and 100–200 meet at 100, and B's single tier 50–60 follows A's
        // 200; bill 1 passing means tiers are compared within one material only. The field name
        // materialnane is used as written.
        String rows2 = "{'id':3,'materialnane':'A','qtyfrom':0,'qtyto':100},{'id':4,'materialnane':'A','qtyfrom':100,'qtyto':200},"
                + "{'id':5,'materialnane':'B','qtyfrom':50,'qtyto':60}";
        // One row whose two sub rows, 0–100 and 100–200, meet at 100.
        String rows3 = "{'id':3,'subentryentity':[{'id':4,'tieredqtyfrom':0,'tieredqtyto':100},{'id':5,'tieredqtyfrom':100,'tieredqtyto':200}]}";
        // In bill 2 A's second tier starts at 120 (a gap) for the continue check or at 90 (an
        // overlap) for the overlap check; for the type 2 overlap check bill 1's second A tier
        // becomes 150–200.
        return Stream.of(
                Arguments.of(SrcPurlistTieredQtyContinueValidator.class, "2", rows2, "{'id':6,'materialnane':'A','qtyfrom':0,"
                        + "'qtyto':100},{'id':7,'materialnane':'A','qtyfrom':120,'qtyto':200}", "标的2：上一行的“阶梯数量至”应等于本行的“阶梯数量从”。"),
                Arguments.of(SrcPurlistTieredQtyContinueValidator.class, "3", rows3, "{'id':6,'subentryentity':[{'id':7,"
                        + "'tieredqtyfrom':0,'tieredqtyto':100},{'id':8,'tieredqtyfrom':120,'tieredqtyto':200}]}",
                        "标的1-阶梯2：上一行的“阶梯数量至” 应等于 本行的“阶梯数量从”。"),
                // A gap between tiers is no overlap.
                Arguments.of(SrcPurlistTieredQtyOverlapValidator.class, "2", rows2.replace("'qtyfrom':100", "'qtyfrom':150"),
                        "{'id':6,'materialnane':'A','qtyfrom':0,'qtyto':100},{'id':7,'materialnane':'A','qtyfrom':90,'qtyto':200}",
                        "标的2：上一行“阶梯数量至” 应小于或等于 本行的“阶梯数量从”。"),
                Arguments.of(SrcPurlistTieredQtyOverlapValidator.class, "3", rows3, "{'id':6,'subentryentity':[{'id':7,"
                        + "'tieredqtyfrom':0,'tieredqtyto':100},{'id':8,'tieredqtyfrom':90,'tieredqtyto':200}]}",
                        "标的1-阶梯2： 上一行的“阶梯数量至” 应小于或等于 本行的“阶梯数量从”。"));
    }

    /** The bills are checked in a form opened from a project. */
    @ParameterizedTest(name = "{0} tiered type {1}")
    @MethodSource("tiers")
    void tiersOfOneMaterialJoinUp(Class<?> validator, String type, String rows1, String rows2, String message)
            throws Exception {
        String project = "'projectf7':" + ref("src_project", 5) + ",";
        String json = data(validator, STAND, "submit", "'src_project':[{'id':5,'tieredtype':'" + type + "'}],"
                + bills(STAND, project, rows1, project, rows2));
        // Checks inside a bill form opened from project 5; decisionTiersAreNotChecked shows that a
        // src_decision parent gives a different result.
        RunnerSupport.assertPassesOneStopsTwo(json, STAND, "submit", message, "--view", "bill", "--parent", "src_project:5");
    }

    /** Under a decision, with the default score type, rows of one material are not checked. */
    @Test
    void decisionTiersAreNotChecked() throws Exception {
        String project = "'projectf7':" + ref("src_project", 5) + ",";
        String rows = bills(STAND, project, "", project, "{'id':6,'materialnane':'A','qtyfrom':0,'qtyto':100},"
                + "{'id':7,'materialnane':'A','qtyfrom':90,'qtyto':200}");
        // Both tier validators get the same rows, in which bill 2's second A tier starts at 90
        // after the first ends at 100, yet each returns passed.
        for (Class<?> validator : new Class<?>[] {SrcPurlistTieredQtyContinueValidator.class, SrcPurlistTieredQtyOverlapValidator.class}) {
            String json = data(validator, STAND, "submit", "'src_project':[{'id':5,'tieredtype':'2'}],'src_decision':[{'id':1}]," + rows);
            // The 2 selects bill 2, the only bill with rows; the parent src_decision:1 matches the
            // decision row added to the data.
            assertEquals("passed", RunnerSupport.validate(json, STAND, 2, "submit", "--view", "bill", "--parent", "src_decision:1"));
        }
    }

    /** In a form with no parent, with the default score type, rows of one material are checked. */
    @Test
    void tiersAreCheckedInAFormWithNoParent() throws Exception {
        String project = "'projectf7':" + ref("src_project", 5) + ",";
        // Same rows as the decision test but with no --parent, so the 90 after 100 overlap is now
        // reported by both validators.
        String rows = "'src_project':[{'id':5,'tieredtype':'2'}]," + bills(STAND, project, "", project,
                "{'id':6,'materialnane':'A','qtyfrom':0,'qtyto':100},{'id':7,'materialnane':'A','qtyfrom':90,'qtyto':200}");
        // The continue validator reports the overlap as the previous tier's end not equal to this
        // tier's start.
        assertEquals("标的2：上一行的“阶梯数量至”应等于本行的“阶梯数量从”。", RunnerSupport.validate(data(
                SrcPurlistTieredQtyContinueValidator.class, STAND, "submit", rows), STAND, 2, "submit", "--view", "bill"));
        assertEquals("标的2：上一行“阶梯数量至” 应小于或等于 本行的“阶梯数量从”。", RunnerSupport.validate(data(
                SrcPurlistTieredQtyOverlapValidator.class, STAND, "submit", rows), STAND, 2, "submit", "--view", "bill"));
    }

    /** A purchase list whose own node needs an audit may be unaudited whatever the project's status. */
    @Test
    void purlistWithItsOwnAuditIsNotStopped() throws Exception {
        // subisaudit is true on the purchase list's own node; unlike the flow in cases(), this
        // main flow has no bizobject.
        String flow = "'entrymainflow':[{'id':9,'entrysubflow':[{'id':10,'subbizobject':'src_purlist','subisaudit':true}]}]";
        // Project 2 is at billstatus C, the status the unaudit case stops, and purchase list 2 is
        // the only bill.
        String json = data(SrcPurlistUnAuditValidator.class, "src_purlist", "unaudit",
                "'src_project':[{'id':2,'billstatus':'C'}],'src_purlist':[{'id':2," + flow + "}]");
        assertEquals("passed", RunnerSupport.validate(json, "src_purlist", 2, "unaudit"));
    }

    @Test
    void packageValidatorChecksNothing() throws Exception {
        // A single bill 1 with no fields or entry rows, which validate() checks by id 1.
        String json = data(SrcPackageValidator.class, STAND, "submit", "'" + STAND + "':[{'id':1}]");
        assertEquals("passed", RunnerSupport.validate(json, STAND, 1, "submit"));
    }
}
