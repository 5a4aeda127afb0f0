/*
 * Runs JUnit checks of the validators for scorer tasks, bid assessment, qualification push, bid
 * documents, compare submission and business opening order, each through the runner with a small
 * JSON data set. The parameterized test builds the JSON with RunnerSupport.data and expects
 * 'passed' for bill 1. For bill 2 it compares the exact message or, when the case gives null, only
 * requires a result other than 'passed'. Format strings with %s let one data set serve several
 * cases by changing a managetype or an entry list. Separate tests cover an unsplit project, an
 * unaudit without a compare node, a push that also runs a second configured validator, and
 * SrcScoreHelper's scoring filters on data loaded straight into DataStore.
 */
package kd.scm.src.opplugin.validator;

import static kd.bos.host.RunnerSupport.data;
import static kd.bos.host.RunnerSupport.ref;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import kd.bos.host.RunnerSupport;
import kd.bos.orm.query.QFilter;
import kd.bos.store.DataStore;
import kd.scm.src.common.score.SrcScoreHelper;

/**
 * The validators of bid assessment, bid documents and bid opening order, run as configured through
 * the runner: bill 1 passes, bill 2 is stopped with the message its check gives.
 */
class SrcBidAssessValidatorsTest {



    /** Projects 1 and 2 alike: a scored technical score task and an unscored business one. */
    private static final String SCORES = "'src_indextype':[{'id':1,'basetype':'1'},{'id':2,'basetype':'2'}],"
            + "'src_scoretask':[{'id':11,'project':1,'package':31,'indextype':" + ref("src_indextype", 1) + "},"
            + "{'id':12,'project':1,'package':32,'indextype':" + ref("src_indextype", 2) + "},"
            + "{'id':13,'project':2,'indextype':" + ref("src_indextype", 1) + "},{'id':14,'project':2,'indextype':" + ref("src_indextype", 2) + "}],"
            + "'src_scoreanalyse':[{'id':21,'project':1,'billid':" + ref("src_scoretask", 11) + ",'scored':'1'},"
            + "{'id':22,'project':1,'billid':" + ref("src_scoretask", 12) + ",'scored':'0'},"
            + "{'id':23,'project':2,'billid':" + ref("src_scoretask", 13) + ",'scored':'1'},"
            + "{'id':24,'project':2,'billid':" + ref("src_scoretask", 14) + ",'scored':'0'}]";

    /**
     * Each Arguments holds validator class, entity, operation, rows and the message for bill 2, or
     * null when any result other than passed is enough.
     */
    static Stream<Arguments> cases() {
        // Project 1 reaches src_compare as a subflow under a src_bidopen main node, while project
        // 2 has src_compare as its main node.
        String flows = "'src_project':[{'id':1,'entrymainflow':[{'id':5,'bizobject':'src_bidopen',"
                + "'entrysubflow':[{'id':6,'subbizobject':'src_compare'}]}]},{'id':2,'entrymainflow':[{'id':7,'bizobject':'src_compare'}]}]";
        // Flow config 1 needs bid documents of types 1 and 2, and project 1 has both on package
        // 31. String.format fills project 2's managetype into the first %s and its entry rows into
        // the second.
        String docProjects = "'pds_flowconfig':[{'id':1,'isneedbiddoc':true,'biddoc':'1,2,'}],'src_packagef7':[{'id':31,'packagename':'P1'}],"
                + "'src_project':[{'id':1,'srctype':" + ref("pds_flowconfig", 1) + ",'managetype':'2'},"
                + "{'id':2,'srctype':" + ref("pds_flowconfig", 1) + ",'managetype':'%s'}],'src_biddoc_src':[{'id':3,'parentid':1,'entryentity':["
                + "{'id':4,'packfiletype':'1','package':" + ref("src_packagef7", 31) + "},{'id':5,'packfiletype':'2','package':" + ref("src_packagef7", 31) + "}]},"
                + "{'id':4,'parentid':2,'entryentity':[%s]}]";
        // Bill 1 has type 1 with class A on two different packages, P1 and P2, while bill 2 has it
        // twice on P1; with managetype '2' only bill 2 has a repeat within one package.
        String docs = "'src_project':[{'id':9,'managetype':'%s'}],'src_packagef7':[{'id':31,'packagename':'P1'},{'id':32,'packagename':'P2'}],"
                + "'src_biddoc':[{'id':1,'projectf7':" + ref("src_project", 9) + ",'entryentity':[{'id':3,'packfiletype':'1','fileclass':'A','package':"
                + ref("src_packagef7", 31) + "},{'id':4,'packfiletype':'1','fileclass':'A','package':" + ref("src_packagef7", 32) + "}]},"
                + "{'id':2,'projectf7':" + ref("src_project", 9) + ",'entryentity':[{'id':5,'packfiletype':'1','fileclass':'A','package':"
                + ref("src_packagef7", 31) + "},{'id':6,'packfiletype':'1','fileclass':'A','package':" + ref("src_packagef7", 31) + "}]}]";
        // Besides the notes below: the push case stops bill 2 on three missing fields at once,
        // their texts run together. The first opening-order case differs only in openstatus, B for
        // bill 1 and A for bill 2. The second differs in opentype, 1 for bill 1 and 2 for bill 2,
        // both with billstatus B.
        return Stream.of(
                // business indexes are left out of the assessment only when the technical bid opens first
                Arguments.of(SrScorerTaskAuditValidator.class, "src_scorertask", "audit", SCORES
                        + ",'src_scorertask':[{'id':1},{'id':2}],'src_project':[{'id':1,'opentype':'2'},{'id':2,'opentype':'1'}]",
                        "评标未完成，请确认评标明细已完成评分后再审核。"),
                Arguments.of(SrcBidAssesTecOpenValidator.class, "src_bidassess", "submit",
                        "'src_bidassess':[{'id':1},{'id':2}],'src_bidopenpackage':[{'id':31,'billid':1,'istecopen':'1','istecassess':'1'},"
                                + "{'id':32,'billid':2,'istecopen':'0'}]",
                        "还有未开标的标段，请全部开标后再提交。"),
                // project 1's unassessed package has no opened purchase list row, so it is not a valid package
                Arguments.of(SrcBidAssesTecOpenValidator.class, "src_bidassess", "submit",
                        "'src_bidassess':[{'id':1},{'id':2}],'src_bidopenpackage':[{'id':31,'billid':1,'istecopen':'1','istecassess':'0'},"
                                + "{'id':32,'billid':2,'istecopen':'1','istecassess':'0'}],'src_purlist':[{'id':51,'package':" + ref("src_packagef7", 31)
                                + "},{'id':52,'package':" + ref("src_packagef7", 32) + "}],'src_purlistf7':[{'id':41,'project':1,'entrystatus':'B','purlist':"
                                + ref("src_purlist", 51) + "},{'id':42,'project':2,'entrystatus':'C','purlist':" + ref("src_purlist", 52) + "}],"
                                + "'pds_expert':[{'id':61,'name':'Li'},{'id':62,'name':'Wu'}],'src_scoretask':[{'id':71,'project':2,'bizstatus':'1','scorer':"
                                + ref("pds_expert", 61) + "},{'id':72,'project':2,'bizstatus':'3','scorer':" + ref("pds_expert", 61) + "},"
                                + "{'id':73,'project':2,'bizstatus':'2','scorer':" + ref("pds_expert", 62) + "}]",
                        "Li评标中，请全部评标后再提交。"),
                Arguments.of(SrcAptitudeAuditPushValidator.class, "src_aptitudeaudit", "push",
                        "'src_aptitudeaudit':[{'id':1,'suppliertype':'1','aptitudetype':'1'},{'id':2}],"
                                + "'src_aptitudeconfigf7':[{'id':71,'billid':1,'scheme':" + ref("src_scheme", 81) + "}]",
                        "资审供应商来源不能为空。资审方式不能为空。资审设置不能为空。"),
                Arguments.of(SrcAptitudeAuditPushValidator.class, "src_aptitudeaudit2", "push",
                        "'src_aptitudeaudit2':[{'id':1,'suppliertype':'1','aptitudetype':'2'},{'id':2,'suppliertype':'1','aptitudetype':'1'}],"
                                + "'src_aptitudeconfig2f7':[{'id':71,'billid':1,'scheme':7},{'id':74,'billid':1},{'id':72,'billid':2,'scheme':" + ref("src_scheme", 81) + "},{'id':73,'billid':2}]",
                        "线上资审，资审方案不能为空。"),
                Arguments.of(SrcBidDocValidator.class, "src_project", "submit", String.format(docProjects, "2",
                        "{'id':6,'packfiletype':'1','package':" + ref("src_packagef7", 31) + "}"), "请上传标段(P1)的商务标。"),
                Arguments.of(SrcBidDocValidator.class, "src_project", "submit", String.format(docProjects, "1",
                        "{'id':6,'packfiletype':'2'}"), "请上传技术标。"),
                Arguments.of(SrcBidDocValidator.class, "src_project", "submit", String.format(docProjects, "1", ""),
                        "该寻源流程需要上传采购方标书文件，请按要求上传标书文件。"),
                Arguments.of(SrcBiddocTypeRepeatedValidator.class, "src_biddoc", "save", String.format(docs, "2"),
                        "同一标段不能存在相同文件类型+文件分类：[P1_技术标_A]"),
                Arguments.of(SrcBidCompareSubmitValidator.class, "src_compare", "submit",
                        "'src_compare':[{'id':1},{'id':2}],'src_negotiatebill':[{'id':5,'project':1,'billstatus':'A','isquotebidopen':'0'},"
                                + "{'id':6,'project':2,'billstatus':'C','isquotebidopen':'0'},{'id':7,'project':1,'billstatus':'C','isquotebidopen':'1'}]",
                        "议标未结束，不允许提交。"),
                Arguments.of(SrcBizOpenSequenceValidator.class, "src_bidopen", "bizopen",
                        "'src_bidopen':[{'id':1,'opentype':'2'},{'id':2,'opentype':'2'}],'src_bidassess':[{'id':1,'billstatus':'C','openstatus':'B'},"
                                + "{'id':2,'billstatus':'C','openstatus':'A'}]",
                        "该项目为先开技术标后开商务标，且当前未开技术标，不允许开商务标。"),
                Arguments.of(SrcBizOpenSequenceValidator.class, "src_bidopen", "bizopen",
                        "'src_bidopen':[{'id':1,'opentype':'1'},{'id':2,'opentype':'2'}],'src_bidassess':[{'id':1,'billstatus':'B','openstatus':'A'},"
                                + "{'id':2,'billstatus':'B','openstatus':'A'}]",
                        "该项目为先开技术标后开商务标，且当前开技术标未审核，不允许开商务标。"),
                Arguments.of(SrScorerTaskUnAuditValidator.class, "src_scorertask", "unaudit", flows
                        + ",'src_scorertask':[{'id':1},{'id':2}],'src_bidopen_open':[{'id':8,'parentid':1,'entryentity':[{'id':9,'isbizopen':false}]},"
                        + "{'id':10,'parentid':2,'entryentity':[{'id':11,'isbizopen':false},{'id':12,'isbizopen':true}]}]",
                        null));
    }

    @ParameterizedTest
    @MethodSource("cases")
    void passesBillOneAndStopsBillTwo(Class<?> validator, String entity, String op, String rows, String message)
            throws Exception {
        String json = data(validator, entity, op, rows);
        // Bill 1 must return exactly 'passed', whatever message the case gives for bill 2.
        assertEquals("passed", RunnerSupport.validate(json, entity, 1, op));
        String stopped = RunnerSupport.validate(json, entity, 2, op);
        // Only the scorer task unaudit case gives null, so its exact refusal text is not asserted.
        if (message == null) {
            assertNotEquals("passed", stopped);
        } else {
            assertEquals(message, stopped);
        }
    }

    @Test
    void docRowsRepeatAcrossPackagesOnlyWhenTheProjectIsNotSplit() throws Exception {
        // With managetype '1' neither row has a package, yet the two rows of type 1 and class A
        // still count as repeats, and the message has no package prefix, unlike the split case.
        String json = data(SrcBiddocTypeRepeatedValidator.class, "src_biddoc", "save",
                "'src_project':[{'id':9,'managetype':'1'}],'src_biddoc':[{'id':1,'projectf7':" + ref("src_project", 9)
                        + ",'entryentity':[{'id':3,'packfiletype':'1','fileclass':'A'},{'id':4,'packfiletype':'1','fileclass':'A'}]}]");
        assertEquals("不能存在相同文件类型+文件分类：[技术标_A]", RunnerSupport.validate(json, "src_biddoc", 1, "save"));
    }

    @Test
    void scorerTaskUnAuditPassesWithoutACompareNode() throws Exception {
        // Project 1's flow has only a src_bidopen main node and no src_compare subflow, and its
        // opening entry has isbizopen true; the unaudit is expected to pass.
        String json = data(SrScorerTaskUnAuditValidator.class, "src_scorertask", "unaudit",
                "'src_project':[{'id':1,'entrymainflow':[{'id':5,'bizobject':'src_bidopen'}]}],'src_scorertask':[{'id':1}],"
                        + "'src_bidopen_open':[{'id':8,'parentid':1,'entryentity':[{'id':9,'isbizopen':true}]}]");
        assertEquals("passed", RunnerSupport.validate(json, "src_scorertask", 1, "unaudit"));
    }

    @Test
    void aptitudePushRunsTheSubmitChecksOfItsOwnConfigComponent() throws Exception {
        // The JSON is written by hand rather than with data because two validator configs are
        // needed: the push validator on src_aptitudeaudit and the repeat validator on
        // src_aptitudeconfig submit.
        String json = "{'pds_validatorconfig':[" + RunnerSupport.config(1, "src_aptitudeaudit", "push", SrcAptitudeAuditPushValidator.class, null)
                + "," + RunnerSupport.config(2, "src_aptitudeconfig", "submit", SrcBiddocTypeRepeatedValidator.class, null) + "],"
                + "'src_aptitudeaudit':[{'id':1,'suppliertype':'1','aptitudetype':'2'}],'src_aptitudeconfigf7':[{'id':71,'billid':1,'scheme':7}],"
                + "'src_aptitudeconfig':[{'id':5,'parentid':1,'pentitykey':'src_project','entryentity':[{'id':1,'packfiletype':'9'},{'id':2,'packfiletype':'9'}]},"
                + "{'id':6,'parentid':1,'pentitykey':'src_aptitudeaudit','entryentity':[{'id':3,'packfiletype':'3'},{'id':4,'packfiletype':'3'}]}]}";
        // The reported repeat is type 3, from config 6 whose pentitykey is src_aptitudeaudit;
        // config 5 repeats type 9 as well but belongs to src_project and is not named. No file
        // class is set, so nothing follows the underscore.
        assertEquals("不能存在相同文件类型+文件分类：[资格标_]", RunnerSupport.validate(json, "src_aptitudeaudit", 1, "push"));
    }

    @Test
    void scoringIsCompleteOnlyWithAScoredTaskAndNoneUnscoredInThePackage() {
        // The single quotes of SCORES become double quotes before loading, as JSON needs; no
        // validator or runner takes part in this test.
        DataStore.loadJson(("{" + SCORES + "}").replace('\'', '"'));
        // The filter leaves out only index base type 4, so both type 1 and type 2 tasks in SCORES
        // remain.
        QFilter all = new QFilter("indextype.basetype", "!=", "4");
        // Package 31 of project 1 holds only task 11, whose analyse row 21 is scored '1', so
        // scoring counts as complete.
        assertTrue(SrcScoreHelper.isAllScored(SrcScoreHelper.getHasScoreIndexFilter(1, 31, all),
                SrcScoreHelper.getUnScoreIndexFilter(1, 31, all)));
        // With package 0 the result must be false; project 1's tasks include task 12, whose
        // analyse row 22 is scored '0'.
        assertFalse(SrcScoreHelper.isAllScored(SrcScoreHelper.getHasScoreIndexFilter(1, 0, all),
                SrcScoreHelper.getUnScoreIndexFilter(1, 0, all)));
        // Package 32 holds only task 12, whose analyse row 22 is unscored, so there is no scored
        // task and scoring is not complete.
        assertFalse(SrcScoreHelper.isAllScored(SrcScoreHelper.getHasScoreIndexFilter(1, 32, all),
                SrcScoreHelper.getUnScoreIndexFilter(1, 32, all)));
    }
}
