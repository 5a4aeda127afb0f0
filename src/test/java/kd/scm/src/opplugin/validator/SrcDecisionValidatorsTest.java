/*
 * Runs the sourcing demand and decision validators one bill at a time and checks the exact string
 * the runner returns. That string is either "passed" or the validator's message. Each test puts
 * its passing and failing bills into one data set and picks a bill by id. The data are
 * single-quoted JSON-like fragments that name the bills and the rows they reference. Both check
 * overloads end in the same data-then-validate call; the short form fixes the entity to
 * src_decision and passes no parameters.
 */
package kd.scm.src.opplugin.validator;

import static kd.bos.host.RunnerSupport.data;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.RunnerSupport;

/**
 * The validators of a sourcing demand's amounts and scenes and of a project's decision (shares,
 * signing, negotiation, budget), run as configured validations from the runner on small data sets.
 */
class SrcDecisionValidatorsTest {

    /**
     * The decision entity key serves both as the validated entity and as the key of the decision
     * rows in each data set, so the two always name the same entity.
     */
    private static final String DEC = "src_decision";

    /** What the validator, configured alone with these parameters for the entity's submit, returns for the bill. */
    private static String check(Class<?> validator, String params, String entity, String data, long id)
            throws Exception {
        // The entity and the "submit" operation go both into the configuration that data builds
        // and into the validate call, so the configured validator is the one this operation runs.
        return RunnerSupport.validate(data(validator, entity, "submit", params, data), entity, id, "submit");
    }

    private static String check(Class<?> validator, String data, long id) throws Exception {
        // A null parameter string means the validator runs with no configured parameters.
        return check(validator, null, DEC, data, id);
    }

    @Test
    void estimatedTotalMustCoverTheScenesByTaxType() throws Exception {
        // Bill 1 (tax type 1) has scenes of 60 + 40 = 100 against a total of 100, so equality
        // passes. Bill 2 has 91 against 90 and gets the tax-inclusive message. Bill 3 (tax type 2)
        // is checked on the untaxed fields instead, with 6 against 5.
        String data = "'src_demand':[{'id':1,'taxtype':'1','sumtaxamount':100,'entry':[{'id':11,'scenetaxamount':60},"
                + "{'id':12,'scenetaxamount':40}]},{'id':2,'taxtype':'1','sumtaxamount':90,'entry':[{'id':21,"
                + "'scenetaxamount':91}]},{'id':3,'taxtype':'2','sumamount':5,'entry':[{'id':31,'sceneamount':6}]}]";
        assertEquals("passed", check(SrcDecisionAmountValidator.class, null, "src_demand", data, 1));
        assertEquals("预估含税总金额≥寻源场景含税金额之和。", check(SrcDecisionAmountValidator.class, null, "src_demand", data, 2));
        assertEquals("预估未税总金额≥寻源场景未税金额之和。", check(SrcDecisionAmountValidator.class, null, "src_demand", data, 3));
    }

    @Test
    void unsplitDemandNeedsASourcingFlow() throws Exception {
        // Bill 1 has one scene and no sourcing flow, so it is stopped. Bill 2 is split into
        // several scenes and passes with sceneitem false.
        String data = "'src_demand':[{'id':1,'ismultiscene':false},{'id':2,'ismultiscene':true,'sceneitem':false}]";
        assertEquals("本项目未拆分多个寻源场景，寻源流程 不允许为空。",
                check(SrcDecisionItemValidator.class, null, "src_demand", data, 1));
        assertEquals("passed", check(SrcDecisionItemValidator.class, null, "src_demand", data, 2));
    }

    @Test
    void editedQuotesNeedCalculation() throws Exception {
        // Both decisions are marked edited. They differ only in their project's quote row:
        // ispresent false stops bill 1, and ispresent true lets bill 2 pass.
        String data = DEC + ":[{'id':1,'isedited':true},{'id':2,'isedited':true}],"
                + "'src_purlistf7':[{'id':5,'project':1,'isdiscarded':false,'ispresent':false},{'id':6,'project':2,'isdiscarded':false,'ispresent':true}]";
        assertEquals("报价单标的信息修改后未进行综合计算，请点击“综合计算”后再提交。", check(SrcDecisionNeedCalcValidator.class, data, 1));
        assertEquals("passed", check(SrcDecisionNeedCalcValidator.class, data, 2));
    }

    @Test
    void negotiationsMustAllBeOpened() throws Exception {
        // Each decision is linked to its negotiation bill by the project id; only project 2's bill
        // has its quotes opened.
        String data = DEC + ":[{'id':1},{'id':2}],'src_negotiatebill':[{'id':5,'project':1,'isquotebidopen':false},"
                + "{'id':6,'project':2,'isquotebidopen':true}]";
        assertEquals("该项目关联的议价单没有全部开标，请先开标处理后，再提交。", check(SrcDecisionNegotiateOpenValidator.class, data, 1));
        assertEquals("passed", check(SrcDecisionNegotiateOpenValidator.class, data, 2));
    }

    /** Rows of src_purlistf7: project, item, result, share, confirmed quantity; all opened, item quantity 10. */
    private static String purlist(Object[]... rows) {
        // Each row array is read by position as project, item, result, share and confirmed
        // quantity. Row ids are 1-based positions, and every row is not discarded, has status C
        // and has an item quantity of 10.
        StringBuilder json = new StringBuilder("'src_purlistf7':[");
        for (int i = 0; i < rows.length; i++) {
            // A comma goes before every row except the first; project and item are written as
            // entity references.
            json.append(i == 0 ? "" : ",").append("{'id':").append(i + 1).append(",'project':{'_entity':'src_project','id':")
                    .append(rows[i][0]).append("},'purlist':{'_entity':'src_purlist','id':").append(rows[i][1])
                    .append("},'result':'").append(rows[i][2]).append("','isdiscarded':false,'entrystatus':'C','orderratio':")
                    .append(rows[i][3]).append(",'qty':10,'cfmqty':").append(rows[i][4]).append('}');
        }
        return json.append(']').toString();
    }

    @Test
    void winnerSharesAreCheckedWhenTheWinRuleSetsNoRatios() throws Exception {
        // Project 1's Steel rows (results 1 and 5) give shares of 60 + 30 = 90 and quantities of 6
        // + 3 = 9, so both sums fail. Project 2's single winner has share 0. Project 4's Steel
        // adds up to 60 + 40 = 100 and 6 + 4 = 10. Its result-3 Cable row with share 0 does not
        // stop it. Bill 3 is on project 3, which has ratio type 2.
        String data = DEC + ":[{'id':1},{'id':2},{'id':3},{'id':4}],'src_purlist':[{'id':7,'materialnane':'Steel'},"
                + "{'id':8,'materialnane':'Cable'}],'src_project':[{'id':3,'ratiotype':'2'},{'id':4,'ratiotype':'9'}],"
                + purlist(new Object[] {1, 7, "1", 60, 6}, new Object[] {1, 7, "5", 30, 3}, new Object[] {2, 8, "2", 0, 10},
                        new Object[] {3, 8, "2", 0, 10}, new Object[] {4, 7, "1", 60, 6}, new Object[] {4, 7, "2", 40, 4},
                        new Object[] {4, 8, "3", 0, 0});
        // Both failed sums for the one item come back joined in a single message.
        assertEquals("标的名称为Steel的份额之和必须为100。标的名称为“Steel”的定标数量之和必须等于标的数量。",
                check(SrcDecisionOrderRatioValidator.class, data, 1));
        // the message names every result type counted (the letter types 1, 2 and 5)
        assertEquals("中标/入围/候补供应商份额不能为空。", check(SrcDecisionOrderRatioValidator.class, data, 2));
        // ratio type 2 takes the shares from the win rule: no check
        assertEquals("passed", check(SrcDecisionOrderRatioValidator.class, data, 3));
        assertEquals("passed", check(SrcDecisionOrderRatioValidator.class, data, 4));
    }

    @Test
    void signRatesAndSignSuppliersFollowEachRow() throws Exception {
        // One reference to supplier 1, reused in every signing row that has a signing supplier.
        String sup = "'signsupplier':{'_entity':'bd_supplier','id':1}";
        // Bill 1's only row is a two-supplier contract, with rates 60 + 40 = 100 and two
        // suppliers, so it passes both validators. Bill 2's first row is a single-supplier
        // contract at 100. Its second row (contract type 2) sums to 50 + 40 = 90. That row also
        // has one signing row without a supplier, which leaves only one supplier for row 2.
        String data = DEC + ":[{'id':1,'pentitykey':'src_decision','entryentity':[{'id':11,'contracttype':2,"
                + "'subentryentity':[{'id':111," + sup + ",'signrate':60},{'id':112," + sup + ",'signrate':40}]}]},"
                + "{'id':2,'pentitykey':'src_decision','entryentity':[{'id':21,'contracttype':1,'subentryentity':"
                + "[{'id':211," + sup + ",'signrate':100}]},{'id':22,'contracttype':2,'subentryentity':[{'id':221," + sup
                + ",'signrate':50},{'id':222,'signrate':40}]}]}],'bd_supplier':[{'id':1,'name':'North Steel'}]";
        assertEquals("passed", check(SrcDecisionSignRateValidator.class, data, 1));
        // The sum is printed with two decimals, so 90 appears as 90.00.
        assertEquals("签约供应商分配比例之和(90.00)，不等于100，请重新设置。", check(SrcDecisionSignRateValidator.class, data, 2));
        assertEquals("passed", check(SrcDecisionSignSupplierValidator.class, data, 1));
        assertEquals("第2行,签约属性为两家签约, 签约供应商数量只能有2个。", check(SrcDecisionSignSupplierValidator.class, data, 2));
    }

    @Test
    void decidedAmountMayNotExceedTheProjectBudget() throws Exception {
        // Bill 1's tax-inclusive amounts are 60 + 50 = 110, which exceeds project 1's 100, while
        // its untaxed 90 + 60 = 150 stays within 200. Bill 2 points at project 2, which has no
        // totals at all.
        String data = DEC + ":[{'id':1,'entryentity':[{'id':11,'amount':90,'taxamount':60},{'id':12,'amount':60,"
                + "'taxamount':50}]},{'id':2,'entryentity':[{'id':21,'taxamount':500}]}],"
                + "'src_project':[{'id':1,'sumamount':200,'sumtaxamount':100},{'id':2}]";
        assertEquals("定标含税金额(110)超出项目预估含税总金额(100)。", check(SrcBudgetControlValidator.class, data, 1));
        // a project without an estimated total has no budget to keep
        assertEquals("passed", check(SrcBudgetControlValidator.class, data, 2));
        // A parameter row that sets taxtype to 2 makes the budget check compare untaxed amounts.
        String untaxed = "{'id':1,'paramkey':'taxtype','paramvalue':'2'}";
        // With untaxed checking, bill 1's 150 is within the 200 budget, so its tax-inclusive
        // excess no longer counts.
        assertEquals("passed", check(SrcBudgetControlValidator.class, untaxed, DEC, data, 1));
        // Only project 1's untaxed total is lowered to 100, so the same 150 now exceeds it.
        assertEquals("定标未税金额(150)超出项目预估未税总金额(100)。", check(SrcBudgetControlValidator.class, untaxed, DEC,
                data.replace("'sumamount':200", "'sumamount':100"), 1));
    }
}
