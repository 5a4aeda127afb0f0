/*
 * Checks, with JUnit, the submit validators for expert and sign-in counts at bid and qualification
 * opening, clarifications, discarded tenders, qualification configs and results, package names and
 * repeated bid files. Every case runs through one parameterized test, which builds the runner JSON
 * with RunnerSupport.data for the submit operation and asks assertPassesOneStopsTwo for bill 1 to
 * pass and bill 2 to give the expected message. The member, expertCfg and attach helpers build the
 * repeated rows. One test calls DynamicObjectUtil.getSelectfields on data loaded straight into
 * DataStore.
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
import kd.bos.store.DataStore;
import kd.scm.common.util.DynamicObjectUtil;

/**
 * The bid opening, sign-in, clarification and aptitude configuration validators, run as
 * configured through the runner: bill 1 passes, bill 2 is stopped with the message its check gives.
 */
class SrcBidOpenValidatorsTest {

    /**
     * Packages P1 and P2 and index type Tec, whose names appear in the bracketed parts of the
     * expert messages.
     */
    private static final String PACKAGES = "'src_packagef7':[{'id':5,'packagename':'P1'},{'id':6,'packagename':'P2'}],"
            + "'src_indextype':[{'id':7,'name':'Tec'}]";


    /** A sign-in row of a project's member for a config row. */
    private static String member(long id, long project, long cfgRow, boolean signed) {
        // Every row needs sign-in and carries business role 3, which the sign-in case ties to
        // src_bidopen; srcentryid holds a config row id such as 11 or 12.
        return "{'id':" + id + ",'project':" + ref("src_project", project) + ",'srcentryid':" + cfgRow + ",'issignin':"
                + signed + ",'needsignin':true,'bizrole':" + ref("pds_bizrole", 3) + "}";
    }

    private static String expertCfg(long id, long project, long pkg) {
        // Every config row asks for two experts of index type Tec on one package.
        return "{'id':" + id + ",'billid':" + project + ",'expertcount':2,'package':" + ref("src_packagef7", pkg)
                + ",'indextype':" + ref("src_indextype", 7) + "}";
    }

    private static String attach(long id) {
        // The attachment row takes the given id, and every call points at attachment 41, so
        // several calls repeat one file, a.pdf.
        return "{'id':" + id + ",'bidattach':[{'id':" + id + ",'fbasedataid':" + ref("bd_attachment", 41) + "}]}";
    }

    static Stream<Arguments> cases() {
        // Config row 11 has members 21 and 22, both signed, so 2 of 2. Row 12 has 23 signed and 24
        // not, so 1 of 2, which gives the (1) against (2) in the expert messages and the 2, 1 and
        // 1 counts of the sign-in case.
        String members = "'src_memberclarify':[" + member(21, 1, 11, true) + "," + member(22, 1, 11, true) + ","
                + member(23, 2, 12, true) + "," + member(24, 2, 12, false) + "]";
        // Entry rows that open package P1 only.
        String pkgRows = "'entryentity':[{'id':31,'package':" + ref("src_packagef7", 5) + "}]";
        // In the package config case project 2 has packages P1 and P2 but its config covers only
        // P1. In the result case every row of bill 2 is '2', while bill 1 has one '1'. In the file
        // case bill 2 holds a.pdf twice, hence the count 2.
        return Stream.of(
                Arguments.of(SrcBidOpenExpertValidator.class, "src_bidopen", PACKAGES + "," + members + ","
                        + "'src_bidopen':[{'id':1},{'id':2}],'src_bidopenconfig':[" + expertCfg(11, 1, 5) + "," + expertCfg(12, 2, 5) + "]",
                        "评委签到人数不符合要求，不能开标。\n【P1】【Tec】评委签到人数(1), 不符合要求(2)\n。"),
                Arguments.of(SrcAptOpenExpertValidator.class, "src_aptitudeaudit", PACKAGES + "," + members + ","
                        + "'src_aptitudeaudit':[{'id':1," + pkgRows + "},{'id':2," + pkgRows + "}],"
                        + "'src_aptitudeconfigf7':[" + expertCfg(11, 1, 5) + "," + expertCfg(12, 2, 5) + "]",
                        "资审评委签到人数不符合要求，不能开标。\n【P1】【Tec】评委签到人数(1), 不符合要求(2)\n。"),
                // Bill 1 is short of experts only for package P2, which it does not open.
                Arguments.of(SrcAptOpenExpertValidator.class, "src_aptitudeaudit2", PACKAGES + "," + members + ","
                        + "'src_aptitudeaudit2':[{'id':1," + pkgRows + "},{'id':2," + pkgRows + "}],"
                        + "'src_aptitudeconfig2f7':[" + expertCfg(13, 1, 6) + "," + expertCfg(12, 2, 5) + "]",
                        "资审评委签到人数不符合要求，不能开标。\n【P1】【Tec】评委签到人数(1), 不符合要求(2)\n。"),
                Arguments.of(SrcBizOperationSigninValidator.class, "src_bidopen", members + ","
                        + "'pds_bizrole':[{'id':3,'bizobject':'src_bidopen'}],'src_bidopen':[{'id':1},{'id':2}]",
                        "当前项目需求签到任务数(2),已签到任务数(1),未签到任务数(1)，请先签到后再进行此操作。"),
                // Bill 2: Q2 is not sent, Q3 is sent with no reply; bill 1's unsent Q4 is no clarification.
                Arguments.of(SrcBenefitClarifyValidator.class, "src_project", "'src_project':[{'id':1},{'id':2}],"
                        + "'bd_supplier':[{'id':9}],'src_question':["
                        + "{'id':1,'billno':'Q1','project':" + ref("src_project", 1) + ",'isclarify':true,'billstatus':'C','responder':" + ref("bd_supplier", 9) + "},"
                        + "{'id':4,'billno':'Q4','project':" + ref("src_project", 1) + ",'isclarify':false,'billstatus':'A'},"
                        + "{'id':2,'billno':'Q2','project':" + ref("src_project", 2) + ",'isclarify':true,'billstatus':'B'},"
                        + "{'id':3,'billno':'Q3','project':" + ref("src_project", 2) + ",'isclarify':true,'billstatus':'C'}]",
                        "澄清Q2,Q3未发送或未回复，不能推进。"),
                Arguments.of(SrcBidOpenTenderValidator.class, "src_bidopen", "'src_bidopen':["
                        + "{'id':1,'entryentity':[{'id':3,'isdiscard':true,'reason':'late'},{'id':4,'isdiscard':false}]},"
                        + "{'id':2,'entryentity':[{'id':5,'isdiscard':true,'reason':' '}]}]",
                        "请填写废标原因。"),
                Arguments.of(SrcAptitudeConfigPackageValidator.class, "src_aptitudeconfig", PACKAGES + ","
                        + "'src_project':[{'id':1,'managetype':'2'},{'id':2,'managetype':'2'}],'src_bidopenpackage':["
                        + "{'id':1,'billid':1,'package':" + ref("src_packagef7", 5) + "},{'id':2,'billid':2,'package':" + ref("src_packagef7", 5) + "},"
                        + "{'id':3,'billid':2,'package':" + ref("src_packagef7", 6) + "}],"
                        + "'src_aptitudeconfig':[{'id':1," + pkgRows + "},{'id':2," + pkgRows + "}]",
                        "管理按标段，需要设置所有标段的资审方案。"),
                Arguments.of(SrcAptitudeConfigRepeatValidator.class, "src_aptitudeconfig", PACKAGES + ",'src_aptitudeconfig':["
                        + "{'id':1,'entryentity':[{'id':3,'package':" + ref("src_packagef7", 5) + ",'scheme':1},{'id':4,'package':" + ref("src_packagef7", 6) + ",'scheme':1}]},"
                        + "{'id':2,'entryentity':[{'id':5,'package':" + ref("src_packagef7", 5) + ",'scheme':1},{'id':6,'package':" + ref("src_packagef7", 5) + ",'scheme':1}]}]",
                        "第2行与第1行重复。"),
                Arguments.of(SrcAptitudeConfigRepeatValidator.class, "src_aptitudeconfig",
                        "'src_aptitudeconfig':[{'id':1,'entryentity':[{'id':3,'scheme':1}]},{'id':2}]",
                        "分录信息不能为空。"),
                Arguments.of(SrcAptitudeResultValidator.class, "src_aptituderesult", "'src_aptituderesult':["
                        + "{'id':1,'entryentity':[{'id':3,'isaptitude':'2'},{'id':4,'isaptitude':'1'}]},"
                        + "{'id':2,'entryentity':[{'id':5,'isaptitude':'2'},{'id':6,'isaptitude':'2'}]}]",
                        "本项目所有供应商的资审/评标结果 均不合格，将导致后续流程无法执行，请修改后再提交。"),
                Arguments.of(SrcBidPackageNameRepeatValidator.class, "src_project", "'src_project':["
                        + "{'id':1,'entryentity':[{'id':3,'packagename':'A'},{'id':4,'packagename':'B'}]},"
                        + "{'id':2,'entryentity':[{'id':5,'packagename':'A'},{'id':6,'packagename':'A'},{'id':7,'packagename':'B'}]}]",
                        "这些标包名称重复了，请修改：A。"),
                Arguments.of(SrcBiddocRepeatedValidator.class, "src_project", "'bd_attachment':[{'id':41,'type':'pdf','name':'a.pdf','size':10}],"
                        + "'src_project':[{'id':1,'entryentity':[" + attach(3) + "]},{'id':2,'entryentity':[" + attach(4) + "," + attach(5) + "]}]",
                        "a.pdf文件重复了2次。"));
    }

    @ParameterizedTest(name = "{0} on {1}")
    @MethodSource("cases")
    void passesBillOneAndStopsBillTwo(Class<?> validator, String entity, String rows, String message) throws Exception {
        // The operation is always submit here, so the cases carry no operation field.
        String json = data(validator, entity, "submit", rows);
        RunnerSupport.assertPassesOneStopsTwo(json, entity, "submit", message);
    }

    @Test
    void selectFieldsAreTheEntityFieldsWithEntryFieldsOnRequest() {
        // Entity e has one row with billno and an entry row, and one row with name; single quotes
        // become double quotes before loading.
        DataStore.loadJson("{'e':[{'id':1,'billno':'B1','entryentity':[{'id':2,'qty':3}]},{'id':4,'name':'N'}]}".replace('\'', '"'));
        // Without entries the expected list holds the top-level field names of both rows: id,
        // billno and name.
        assertEquals("id,billno,name", DynamicObjectUtil.getSelectfields("e", false));
        // With entries each entry field appears prefixed with entryentity, placed between billno
        // and name in the expected list.
        assertEquals("id,billno,entryentity.id,entryentity.qty,name", DynamicObjectUtil.getSelectfields("e", true));
    }
}
