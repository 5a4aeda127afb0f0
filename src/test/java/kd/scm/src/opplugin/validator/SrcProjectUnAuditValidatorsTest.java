/*
 * Checks project unaudit, archiving, question and notice validators, one parameterized case per
 * setup, each with its own rows laid out so that only bill 2 meets the condition its validator
 * rejects. cases() supplies the validator class, the entity the operation runs on, a single-quoted
 * JSON-like fragment of the rows the validator looks up, and bill 2's expected message. The test
 * method wraps each case with data() under the unaudit operation and hands the result to
 * assertPassesOneStopsTwo. Shared fragments such as BILLS and ARCHIVE are reused across cases,
 * some of them rewritten by string replacement.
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
 * The validators of a project's unaudit (notices, quotes, tenders, enrolment, fees), of its
 * archiving and of its questions and notice, run as configured through the runner: bill 1 passes,
 * bill 2 is stopped with the message its check gives.
 */
class SrcProjectUnAuditValidatorsTest {

    /**
     * Two project bills, ids 1 and 2, both at business status B; cases derive other statuses from
     * this text by replace(), so 'id':1,'bizstatus':'B' must stay written exactly like this or
     * those replacements change nothing.
     */
    private static final String BILLS = "'src_project':[{'id':1,'bizstatus':'B'},{'id':2,'bizstatus':'B'}]";
    /**
     * Archive bills whose ids 1 and 2 line up with the project and decision rows of the same ids
     * in the archiving cases.
     */
    private static final String ARCHIVE = "'src_placeonfile':[{'id':1},{'id':2}]";

    /** An entity's rows, each given by its fields. */
    private static String rows(String entity, String... rows) {
        // Joins the field lists with },{ so each argument becomes one object, e.g. rows("t",
        // "'id':5", "'id':6") gives 't':[{'id':5},{'id':6}]; with no field lists it yields
        // 't':[{}], one empty object rather than an empty list.
        return "'" + entity + "':[{" + String.join("},{", rows) + "}]";
    }

    /**
     * SrcPayManageUnAuditValidator appears twice: first bill 1's tender is at A and bill 2's at C;
     * then only bill 2 has a tender and a quote, both at C, and the expected message switches from
     * the tender text to the quote text. SrcPlaceonfileDecisionValidator also appears twice, once
     * stopped by decision 2 at B and once with bill 1 moved to status E and no decisions at all.
     */
    static Stream<Arguments> cases() {
        // Setup for the enrolment case, which runs on src_bidpublish rather than src_project: each
        // publish bill points through its projectf7 row at the same source class, the two differ
        // only in tendertype (1 and 2), and each has one enrolled supplier row whose billid is its
        // own id.
        String enrolled = "'bd_sourceclass':[{'id':3,'number':'C011401'}],'src_projectf7':["
                + "{'id':1,'tendertype':'1','sourceclass':" + ref("bd_sourceclass", 3) + "},"
                + "{'id':2,'tendertype':'2','sourceclass':" + ref("bd_sourceclass", 3) + "}],"
                + "'src_bidpublish':[{'id':1,'projectf7':" + ref("src_projectf7", 1) + "},{'id':2,'projectf7':"
                + ref("src_projectf7", 2) + "}],'src_enrollsupplier':[{'id':5,'billid':1},{'id':6,'billid':2}]";
        // In the fail notice case BILLS.replace("'B'", "'D'") moves both projects to D, since both
        // share that status text.
        return Stream.of(
                // Bill 1's notice is made from another entity.
                Arguments.of(SrcProjectUnAuditNoticeValidator.class, "src_project", BILLS + ",'pds_noticesupplier':["
                        + "{'id':5,'srcbilltype':'src_decision','srcbillid':1,'billstatus':'C'},"
                        + "{'id':6,'srcbilltype':'src_project','srcbillid':2,'billstatus':'A'}]",
                        "已通知供应商，不允许反审核。"),
                // A quote or tender counts once it is audited.
                Arguments.of(SrcProjectUnAuditQuoteValidator.class, "src_project",
                        BILLS + "," + rows("tnd_quotebill", "'id':5,'project':1,'billstatus':'B'", "'id':6,'project':2,'billstatus':'C'"), "已有供应商报价，不允许反审核。"),
                Arguments.of(SrcProjectUnAuditTenderValidator.class, "src_project",
                        BILLS + "," + rows("tnd_tenderbill", "'id':5,'project':1,'billstatus':'B'", "'id':6,'project':2,'billstatus':'C'"), "已有供应商投标，不允许反审核。"),
                Arguments.of(SrcProjectUnAuditValidator.class, "src_bidpublish", enrolled, "该寻源项目已经有供应商报名了，不允许反审核。"),
                Arguments.of(SrcPayManageUnAuditValidator.class, "src_paymanage", "'src_paymanage':[{'id':1},{'id':2}],"
                        + rows("tnd_tenderbill", "'id':5,'project':1,'billstatus':'A'", "'id':6,'project':2,'billstatus':'C'"), "已存在供应商投标，不允许反审核收费单。"),
                Arguments.of(SrcPayManageUnAuditValidator.class, "src_paymanage", "'src_paymanage':[{'id':1},{'id':2}],"
                        + rows("tnd_tenderbill", "'id':6,'project':2,'billstatus':'C'") + "," + rows("tnd_quotebill", "'id':6,'project':2,'billstatus':'C'"),
                        "已存在供应商报价，不允许反审核收费单。"),
                Arguments.of(SrcPlaceonfileDecisionValidator.class, "src_placeonfile", ARCHIVE + "," + BILLS + ","
                        + rows("src_decision", "'id':1,'billstatus':'C'", "'id':2,'billstatus':'B'"),
                        "该项目未定标 或 未终止/未废标，不允许归档。"),
                // Bill 1 is an abandoned project.
                Arguments.of(SrcPlaceonfileDecisionValidator.class, "src_placeonfile",
                        ARCHIVE + "," + BILLS.replace("'id':1,'bizstatus':'B'", "'id':1,'bizstatus':'E'"),
                        "该项目未定标 或 未终止/未废标，不允许归档。"),
                // Both are terminated; bill 2's fail notice is not sent, and a win notice is no fail notice.
                Arguments.of(SrcPlaceonfileFailNoticeValidator.class, "src_placeonfile", ARCHIVE + "," + BILLS.replace("'B'", "'D'")
                        + "," + rows("sou_notice", "'id':5,'srcbillid':1,'billstatus':'C','biztype':'D'",
                                "'id':6,'srcbillid':2,'billstatus':'A','biztype':'D'", "'id':7,'srcbillid':2,'billstatus':'C','biztype':'5'"), "该项目未发流标公告，不允许归档。"),
                Arguments.of(SrcPlaceonfileWinNoticeValidator.class, "src_placeonfile", ARCHIVE + "," + BILLS + ","
                        + rows("sou_notice", "'id':5,'srcbillid':1,'billstatus':'C','biztype':'5'",
                                "'id':6,'srcbillid':2,'billstatus':'C','biztype':'D'"),
                        "该项目未发中标公告，不允许归档。"),
                // Bill 2 has only an invite letter.
                Arguments.of(SrcPlaceonfileWinMessageValidator.class, "src_placeonfile", ARCHIVE + "," + BILLS + ","
                        + rows("tnd_inviteletter", "'id':5,'billstatus':'C','supletterstype':'1','project':" + ref("src_project", 1),
                                "'id':6,'billstatus':'C','supletterstype':'2','project':" + ref("src_project", 2)),
                        "该项目未发中标通知，不允许归档。"),
                Arguments.of(SrcQuestionAuditDecisionValidator.class, "src_question", BILLS + ",'src_question':["
                        + "{'id':1,'isclarify':true,'project':" + ref("src_project", 1) + "},{'id':2,'isclarify':true,'project':"
                        + ref("src_project", 2) + "}]," + rows("src_decision", "'id':1,'billstatus':'A'", "'id':2,'billstatus':'B'"),
                        "该项目的定标单不是暂存状态，不允许审核此价格澄清。"),
                Arguments.of(SrcQuestionUnAuditValidator.class, "src_question", "'bd_supplier':[{'id':9}],'src_question':"
                        + "[{'id':1},{'id':2,'responder':" + ref("bd_supplier", 9) + "}]", "已有供应商回复，不允许再反审核。"),
                // Bill 2 has only a notice of another business type.
                Arguments.of(SrcProjectNoticeValidator.class, "src_project", BILLS + ",'sou_notice':["
                        + "{'id':5,'srcbilltype':'src_project','srcbillid':1,'biztype':'C'},"
                        + "{'id':6,'srcbilltype':'src_project','srcbillid':2,'biztype':'5'}]",
                        "该寻源项目未发布公告，不允许进行此操作。"));
    }

    /**
     * The display name shows the validator class and entity, so a failing run names the setup that
     * broke.
     */
    @ParameterizedTest(name = "{0} on {1}")
    @MethodSource("cases")
    void passesBillOneAndStopsBillTwo(Class<?> validator, String entity, String rows, String message) throws Exception {
        // Every case here is built and run under the unaudit operation, the archiving, question
        // and notice validators included.
        String json = data(validator, entity, "unaudit", rows);
        RunnerSupport.assertPassesOneStopsTwo(json, entity, "unaudit", message);
    }
}
