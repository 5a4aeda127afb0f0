/*
 * Builds data sets for the bidding-rule and win-rule validators and runs each through
 * RunnerSupport under the save operation. The fixed strings PKG and TPL and the helpers ratio and
 * supRow produce single-quoted JSON rows that refer to other entities through ref. cases pairs a
 * validator and entity with the message bill 2 must be stopped with. viewCases instead checks
 * src_purlist_stand bills opened under project 1, and hands the runner the rule and base-info
 * pages each check reads beside the bill.
 */
package kd.scm.src.opplugin.validator;

import static kd.bos.host.RunnerSupport.data;
import static kd.bos.host.RunnerSupport.ref;

import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import kd.bos.host.RunnerSupport;

/**
 * The validators of a project's bidding rules (竞价) and win rule, run as configured through the
 * runner: bill 1 passes, bill 2 is stopped with the message its check gives.
 */
class SrcVieWinRuleValidatorsTest {

    /**
     * P1 belongs to project 1, and P2 and P3 belong to project 2. A project 2 win rule that covers
     * only package 6 therefore leaves P3 without a share row, which is what stops bill 2 in the
     * package case.
     */
    private static final String PKG = "'src_packagef7':[{'id':5,'project':1,'packagename':'P1'},"
            + "{'id':6,'project':2,'packagename':'P2'},{'id':8,'project':2,'packagename':'P3'}]";

    /**
     * Setting template 9, whose component entry lists src_vie_rule. Both projects of the open-date
     * case use this template.
     */
    private static final String TPL = "'src_settingtpl':[{'id':9,'compentry':[{'id':91,'bizobject':'src_vie_rule'}]}]";

    /** A win rule ratio row of the project for the package and item, with the shares of ranks 1 to 3. */
    private static String ratio(long id, long project, long pkg, long item, int total, int... ranks) {
        // An item of 0 leaves purlist out, which gives rows for rules split by package only.
        StringBuilder row = new StringBuilder("{'id':" + id + ",'project':" + ref("src_project", project)
                + ",'package':" + ref("src_packagef7", pkg) + (item == 0 ? "" : ",'purlist':" + ref("src_purlistf7", item))
                + ",'orderratio':" + total);
        // Rank shares go to orderratio01, orderratio02 and so on, in order. For example, ratio(3,
        // 1, 5, 0, 100, 60, 30, 10) sets orderratio to 100 and the three ranks to 60, 30 and 10.
        // The number is not padded, so a tenth rank would be named orderratio010.
        for (int i = 0; i < ranks.length; i++) {
            row.append(",'orderratio0").append(i + 1).append("':").append(ranks[i]);
        }
        return row.append('}').toString();
    }

    /** A supplier row of the project's purchase list for an item of a package, with its decision result. */
    private static String supRow(long id, long project, long item, long pkg, long supplier, String result) {
        // The project is written as a plain id, not through ref. In the last case, the decided
        // count of 1 for M2 matches its single supplier row with result '1'.
        return "{'id':" + id + ",'project':" + project + ",'purlist':" + ref("src_purlistf7", item) + ",'package':"
                + ref("src_packagef7", pkg) + ",'supplier':" + ref("bd_supplier", supplier) + ",'result':'" + result + "'}";
    }

    /**
     * Under ratiotype '3', bill 2's first row has shares adding to 90, and its second row puts 30
     * ahead of 60, so two lines are joined by a newline. Under ratiotype '1', bill 1 passes with
     * two identical rows holding a lone 60 share, while the same repetition under '3' stops bill
     * 2. In the item case, item 24 has billtype '2' and is not demanded of bill 2.
     */
    static Stream<Arguments> cases() {
        // Region 1 runs from 1 to 5. Region 2's first row has equal bounds (5 to 5), which only
        // the range validator reports. Its second row starts at 0, which only the value validator
        // reports, so one data set serves both cases.
        String region = "'src_project':[{'id':7,'viepattern':'2','taxtype':'2'}],'src_vie_again_region':["
                + "{'id':1,'project':" + ref("src_project", 7) + ",'entryentity':[{'id':3,'viefrom':1,'vieto':5}]},"
                + "{'id':2,'project':" + ref("src_project", 7) + ",'entryentity':[{'id':4,'viefrom':5,'vieto':5},{'id':5,'viefrom':0,'vieto':2}]}]";
        // Items 21 to 23 belong to projects 1 and 2 and all have billtype '1'. They are shared by
        // the item-share case and the winner-count case.
        String items = "{'id':21,'project':1,'billtype':'1','materialnane':'M1'},{'id':22,'project':2,'billtype':'1','materialnane':'M2'},"
                + "{'id':23,'project':2,'billtype':'1','materialnane':'M3'}";
        // Bill 2 of the vie rule case breaks three rules at once: it has no planopendate, lasttime
        // 6 exceeds bidtime 5, and winerqty 2 exceeds bidnumber 1. The messages follow in that
        // order. In the re-bid case, bill 2's planopendate and bidtime are ignored, because it
        // lacks turnsopendate and its turnsbidtime 2 is below lasttime 3. In the open-date case,
        // bill 1 opens at 10:01, a minute after its stop-bid time, while bill 2 opens at exactly
        // 10:00 and is stopped. In the purlist case, the message starts with Stand, the name of
        // the component whose bizobject is src_purlist_stand.
        return Stream.of(
                Arguments.of(SrcVieAgainRegionValidator.class, "src_vie_again_region", region,
                        "第1行, 竞价区间起始值(未税)必须小于竞价区间截止值(未税)。"),
                Arguments.of(SrcVieAgainRegionValueValidator.class, "src_vie_again_region", region,
                        "第2行, 竞价区间起始值(未税) 必须大于0。"),
                Arguments.of(SrcVieRuleTimeAndSupNumValidator.class, "src_vie_rule", "'src_vie_rule':["
                        + "{'id':1,'pentitykey':'src_project','autoconfirm':true,'planopendate':'2024-05-01 10:00:00','lasttime':5,'bidtime':5,'bidnumber':2,'winerqty':2},"
                        + "{'id':2,'pentitykey':'src_project','autoconfirm':true,'lasttime':6,'bidtime':5,'bidnumber':1,'winerqty':2}]",
                        "预计竞价开始时间不能为空。最后几分钟价格变化补计时(分钟)应小于等于“竞价时长(分钟)。中标供应商数量应小于等于竞价最低参与供应商数量。"),
                // A re-bid has no pentitykey and keeps its times in the turns* fields.
                Arguments.of(SrcVieRuleTimeAndSupNumValidator.class, "src_vie_again", "'src_vie_again':["
                        + "{'id':1,'autoconfirm':true,'turnsopendate':'2024-05-01 10:00:00','lasttime':3,'turnsbidtime':4},"
                        + "{'id':2,'autoconfirm':true,'planopendate':'2024-05-01 10:00:00','lasttime':3,'bidtime':4,'turnsbidtime':2}]",
                        "预计竞价开始时间不能为空。最后几分钟价格变化补计时(分钟)应小于等于“竞价时长(分钟)。"),
                Arguments.of(SrcWinRuleRatioHendredValidator.class, "src_winrule", "'src_winrule':["
                        + "{'id':1,'ratiotype':'3','entryentity':[" + ratio(3, 1, 5, 0, 100, 60, 30, 10) + "]},"
                        + "{'id':2,'ratiotype':'3','entryentity':[" + ratio(4, 2, 6, 0, 90, 60, 30) + "," + ratio(5, 2, 8, 0, 100, 30, 60, 10) + "]}]",
                        "第1行的份额之和需等于100。\n第2行的第1名的份额不能小于第2名的份额。"),
                Arguments.of(SrcWinRuleRatioHendredValidator.class, "src_winrule", "'src_winrule':["
                        + "{'id':1,'ratiotype':'1','entryentity':[" + ratio(3, 1, 5, 0, 100, 60) + "," + ratio(4, 1, 5, 0, 100, 60) + "]},"
                        + "{'id':2,'ratiotype':'3','entryentity':[" + ratio(5, 2, 6, 0, 100, 100) + "," + ratio(6, 2, 6, 0, 100, 100) + "]}]",
                        "第2行与第1行重复。"),
                Arguments.of(SrcWinRuleRatioPackagePurlistValidator.class, "src_winrule", PKG + ",'src_winrule':["
                        + "{'id':1,'ratiotype':'3','entryentity':[" + ratio(3, 1, 5, 0, 100) + "]},"
                        + "{'id':2,'ratiotype':'3','entryentity':[" + ratio(4, 2, 6, 0, 100) + "]}]",
                        "标段：P3请设置份额分配比率。"),
                Arguments.of(SrcWinRuleRatioPackagePurlistValidator.class, "src_winrule", "'src_purlistf7':[" + items
                        + ",{'id':24,'project':2,'billtype':'2','materialnane':'M4'}],'src_winrule':["
                        + "{'id':1,'ratiotype':'4','entryentity':[" + ratio(3, 1, 5, 21, 100) + "]},"
                        + "{'id':2,'ratiotype':'4','entryentity':[" + ratio(4, 2, 6, 22, 100) + "]}]",
                        "标的：M3请设置份额分配比率。"),
                Arguments.of(SrcWinRuleSchemeValidator.class, "src_winrule",
                        "'src_winrule':[{'id':1,'scheme':" + ref("src_winscheme", 3) + "},{'id':2}]",
                        "推荐方案不允许为空，请设置。"),
                Arguments.of(SrcVieOpendateValidator.class, "src_project", TPL + ",'src_project':[{'id':1,'template':"
                        + ref("src_settingtpl", 9) + "},{'id':2,'template':" + ref("src_settingtpl", 9) + "}],'src_vie_rule':["
                        + "{'id':1,'planopendate':'2024-05-01 10:01:00'},{'id':2,'planopendate':'2024-05-01 10:00:00'}],"
                        + "'src_project_base':[{'id':1,'replydate':'2024-05-01 09:00:00','stopbiddate':'2024-05-01 10:00:00'},"
                        + "{'id':2,'replydate':'2024-05-01 09:00:00','stopbiddate':'2024-05-01 10:00:00'}]",
                        "投标截止时间(2024-05-01 10:00:00)不能晚于预计竞价开始时间(2024-05-01 10:00:00)，请重新设置。"),
                Arguments.of(SrcVieRulePurlistValidator.class, "src_vie_rule", "'bos_entityobject':[{'id':8,'number':'src_purlist_stand'}],"
                        + "'src_component':[{'id':7,'name':'Stand','bizobject':" + ref("bos_entityobject", 8) + "}],"
                        + "'src_vie_rule':[{'id':1,'viepattern':'3','pentitykey':'src_project'},{'id':2,'viepattern':'2','pentitykey':'src_project'}],"
                        + "'src_purlist':[{'id':1,'billstatus':'C','tplentry':[{'id':3,'tmp_bizobject':'src_purlist_stand'}]},"
                        + "{'id':2,'billstatus':'C','tplentry':[{'id':4,'tmp_bizobject':'src_purlist_stand'}]}],'src_purlist_stand':["
                        + "{'id':41,'parentid':1,'pentitykey':'src_purlist','taxtype':'1','decisiontype':'2','entryentity':[{'id':5,'maxtaxamount':10}]},"
                        + "{'id':42,'parentid':2,'pentitykey':'src_purlist','taxtype':'1','decisiontype':'1','entryentity':[{'id':6,'maxtaxprice':10},{'id':7,'maxtaxprice':0}]}]",
                        "Stand\n第2行,竞价模式为2时，含税起标单价不允许为空。"),
                // Project 2 wants one winner, but its win rule shares item M2 among two ranks.
                Arguments.of(SrcWinSupplierQtyValidator.class, "src_decision", PKG + ",'src_decision':[{'id':1},{'id':2}],"
                        + "'src_project':[{'id':1,'winerqty':1},{'id':2,'winerqty':1,'ratiotype':'4'}],"
                        + "'src_winrule':[{'id':2,'entryentity':[" + ratio(3, 2, 6, 22, 100, 70, 30) + "]}],"
                        + "'src_purlistf7':[" + items + "," + supRow(31, 1, 21, 5, 9, "1") + "," + supRow(32, 1, 21, 5, 10, "2") + ","
                        + supRow(33, 2, 22, 6, 9, "1") + "," + supRow(34, 2, 22, 6, 10, "2") + "," + supRow(35, 2, 23, 8, 9, "1") + "]",
                        "P2--M2: 定标的中标供应商数量(1), 不符合中标原则的中标供应商数量(2)。"));
    }

    /** Validators that read the rule pages opened beside the bill (all of bill 1's checks pass). */
    static Stream<Arguments> viewCases() {
        // Bill 1's entry has prices 8 and 9, while bill 2's has both at 0, which these checks stop
        // as empty. The first case asks for maxtaxprice (taxtype '1', pattern '2'), and the second
        // asks for maxamount (taxtype '2', ranktype '5').
        String stand = "'src_purlist_stand':[{'id':1,'entryentity':[{'id':3,'maxtaxprice':8,'maxamount':9}]},"
                + "{'id':2,'entryentity':[{'id':4,'maxtaxprice':0,'maxamount':0}]}],'src_project':[{'id':1}],";
        return Stream.of(
                Arguments.of(SrcPurlistVieMaxPriceValidator.class, stand + "'src_vie_rule':[{'id':5,'viepattern':'2'}],"
                        + "'src_project_base':[{'id':1,'taxtype':'1','decisiontype':'1'}]",
                        "--page vierulepageid=src_vie_rule:5 --page baseinfopageid=src_project_base:1",
                        "第1行, 竞价模式为2 时，含税起标单价 不允许为空。"),
                Arguments.of(SrcPurlistRankByBaseValidator.class, stand + "'src_winscheme':[{'id':3,'ranktype':'5'}],"
                        + "'src_winrule':[{'id':5,'scheme':" + ref("src_winscheme", 3) + "}],"
                        + "'src_project_base':[{'id':1,'taxtype':'2','decisiontype':'2'}]",
                        "--page winrulepageid=src_winrule:5 --page baseinfopageid=src_project_base:1",
                        "第1行,排名方式按基准值时，未税起标金额 不允许为空。"));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("viewCases")
    void readsTheRulePagesOfTheParentForm(Class<?> validator, String rows, String pages, String message) throws Exception {
        String json = data(validator, "src_purlist_stand", "save", rows);
        // The arguments are made by splitting on spaces, so page values must contain none. Both
        // bills share parent project 1 and the same pages, so only their own rows differ.
        RunnerSupport.assertPassesOneStopsTwo(json, "src_purlist_stand", "save", message,
                ("--view bill --parent src_project:1 " + pages).split(" "));
    }

    @ParameterizedTest(name = "{0} on {1}")
    @MethodSource("cases")
    void passesBillOneAndStopsBillTwo(Class<?> validator, String entity, String rows, String message) throws Exception {
        // These cases build and check the bills under the save operation.
        String json = data(validator, entity, "save", rows);
        RunnerSupport.assertPassesOneStopsTwo(json, entity, "save", message);
    }
}
