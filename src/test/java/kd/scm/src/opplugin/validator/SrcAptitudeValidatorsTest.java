/*
 * Checks, through JUnit, that each qualification review validator and each tender supplier
 * quantity validator lets bill 1 through and stops bill 2 with an exact message. Each case in
 * cases pairs a validator class with an entity, an operation, single-quoted rows and the expected
 * text. The parameterized test passes the first four to RunnerSupport.data and hands the resulting
 * JSON to assertPassesOneStopsTwo. The rows are built from the shared constants and the tender,
 * projects and tenders helpers, with ref linking a row to another entity's row by id. Two further
 * tests cover a project whose flow needs no supplier reply, and the per-package message of a split
 * project.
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
import kd.scm.src.opplugin.aptitude.SrcAptitudeDateValidator;
import kd.scm.src.opplugin.aptitude.SrcAptitudePublishValidator;
import kd.scm.src.opplugin.aptitude.SrcAptutidePublishValidator;
import kd.scm.src.opplugin.aptitude.SrcAptutideUnPublishValidator;

/**
 * The qualification review validators and the tender supplier quantity validators, run as
 * configured through the runner: bill 1 passes, bill 2 is stopped with the message its check gives.
 */
class SrcAptitudeValidatorsTest {

    /**
     * Entity key of the qualification review bill, shared by the four aptitude cases and the extra
     * publish test.
     */
    private static final String APT = "src_aptitudeaudit";

    /** Projects 1 and 2, whose flow asks the suppliers to reply to the qualification review, and project 3, whose flow does not. */
    private static final String REPLY_FLOWS = "'pds_flowconfig':[{'id':8,'paramentry':[{'id':1,'paramkey':'issupplierreplyaptitude','paramvalue':'1'}]},{'id':9}],"
            + "'src_project':[{'id':1,'srctype':" + ref("pds_flowconfig", 8) + "},{'id':2,'srctype':" + ref("pds_flowconfig", 8) + "},"
            + "{'id':3,'srctype':" + ref("pds_flowconfig", 9) + "}]";

    /**
     * Packages 4 and 5 and suppliers 6 and 7; the names P1 and S2 are the ones the third quantity
     * validator and the split-project test expect in their messages.
     */
    private static final String PACKAGES = "'src_packagef7':[{'id':4,'packagename':'ByItem'},{'id':5,'packagename':'P1'}],'bd_supplier':[{'id':6,'name':'S1'},{'id':7,'name':'S2'}]";

    /** A src_bidopensupplier row of a project's package. */
    private static String tender(long id, long project, long supplier, boolean tendered, long pkg, String more) {
        // The extra text is spliced in just before the closing brace, so it must begin with a
        // comma, as in ",'isaptitude':'2'"; an empty string adds no field.
        return "{'id':" + id + ",'billid':" + project + ",'supplier':" + ref("bd_supplier", supplier) + ",'istender':" + tendered
                + ",'package':" + ref("src_packagef7", pkg) + more + "}";
    }

    /** Projects 1 and 2 of managetype '1' and their src_projectf7 rows asking for two suppliers. */
    private static String projects(String qtyField) {
        // The quantity field name is a parameter because the first quantity validator's case uses
        // winerqty and the second's biderqty; both projects ask for 2, so only their tenders
        // differ.
        return "'src_project':[{'id':1,'managetype':'1'},{'id':2,'managetype':'1'}],'src_projectf7':[{'id':1,'fid':1,'"
                + qtyField + "':2},{'id':2,'fid':2,'" + qtyField + "':2}]";
    }

    /** Project 1 has two valid tenders; project 2 one, the other supplier having failed the qualification review. */
    private static String tenders(long pkg) {
        // Worked count: project 1 has rows 11 and 12, both tendered, giving 2 valid tenders
        // against the required 2. Project 2 has rows 13 and 14, but 14 carries isaptitude '2',
        // leaving 1 below 2, which gives the (1) and (2) in the expected messages.
        return "'src_bidopensupplier':[" + tender(11, 1, 6, true, pkg, "") + "," + tender(12, 1, 7, true, pkg, "") + ","
                + tender(13, 2, 6, true, pkg, "") + "," + tender(14, 2, 7, true, pkg, ",'isaptitude':'2'") + "]";
    }

    static Stream<Arguments> cases() {
        // In the date case bill 1's deadline in 2000 has passed and bill 2's in 2999 has not, so
        // only bill 2 is refused and its date is quoted. In the publish case only project 1 has an
        // src_aptitudetask row, although the flow of both projects asks for supplier replies.
        return Stream.of(
                Arguments.of(SrcAptitudeDateValidator.class, APT, "aptopen",
                        "'src_aptitudeaudit':[{'id':1,'aptitudedate':'2000-01-01 00:00:00'},{'id':2,'aptitudedate':'2999-01-01 00:00:00'}]",
                        "资审截止时间(2999-01-01 00:00:00)未到，请勿开资审标。"),
                Arguments.of(SrcAptitudePublishValidator.class, APT, "aptopen", REPLY_FLOWS + ","
                        + "'src_aptitudeaudit':[{'id':1},{'id':2}],'src_aptitudetask':[{'id':1,'project':" + ref("src_project", 1) + "}]",
                        "本项目需要资审协同，但未发布资审审查，请先发布后，再开资审标。"),
                Arguments.of(SrcAptutidePublishValidator.class, APT, "publish",
                        "'src_aptitudeaudit':[{'id':1,'aptitudedate':'2998-01-01 00:00:00','stopbiddate':'2999-01-01 00:00:00'},"
                        + "{'id':2,'suppliertype':'1','aptitudedate':'2000-01-01 00:00:00','stopbiddate':'1999-01-01 00:00:00'}],"
                        + "'src_supplierinvite':[{'id':1,'billid':1}],'src_aptitudetask':[{'id':1,'project':" + ref("src_project", 2) + "}],"
                        + "'src_bidopenpackage':[{'id':1,'billid':1,'isaptopen':'0'},{'id':2,'billid':2,'isaptopen':'1'}]",
                        "本项目已发布资审审查，请先撤销发布后，再重新发布。本项目已开资审标，请勿发布资质审查。"
                        + "资审截止时间(2000-01-01 00:00:00)应晚于当前时间。资审截止时间(2000-01-01 00:00:00)应早于投标截止时间(1999-01-01 00:00:00)。"
                        + "本项目无报名供应商，请勿发布资质审查。"),
                // Project 2's task is replied to in an entry row, which does not stop project 1.
                Arguments.of(SrcAptutideUnPublishValidator.class, APT, "unpublish", "'src_aptitudeaudit':[{'id':1},{'id':2}],"
                        + "'src_aptitudetask':[{'id':1,'project':" + ref("src_project", 1) + ",'isaptitude':'1','cfmstatus':'A','entryentity':[{'id':3,'entrystatus':'A'}]},"
                        + "{'id':2,'project':" + ref("src_project", 2) + ",'isaptitude':'0','cfmstatus':'A','entryentity':[{'id':4,'entrystatus':'B'}]}],"
                        + "'src_bidopenpackage':[{'id':1,'billid':2,'isaptopen':'1'}]",
                        "本项目已开资审标，请勿撤销发布资质审查。本项目未发布资审审查，无需撤销发布。本项目已有供应商回复资审审查，请勿撤销发布。"),
                Arguments.of(SrcTenderSupplierQtyValidator.class, "src_project", "submit", projects("winerqty") + "," + PACKAGES + "," + tenders(4),
                        "有效投标供应商数量(1)少于中标原则的中标供应商数量(2)， 不允许操作。"),
                Arguments.of(SrcTenderSupplierQtyValidator2.class, "src_project", "submit", projects("biderqty") + "," + PACKAGES + "," + tenders(4),
                        "有效投标供应商数量(1)少于中标原则的最低邀请供应商数量(2)， 不允许操作。"),
                Arguments.of(SrcTenderSupplierQtyValidator3.class, "src_project", "submit", PACKAGES + ",'src_project':[{'id':1},{'id':2,'managetype':'2'}],"
                        + "'src_bidopensupplier':[" + tender(11, 1, 6, true, 5, "") + "," + tender(12, 1, 7, false, 5, ",'isaptitude':'2'") + ","
                        + tender(13, 2, 6, true, 5, "") + "," + tender(14, 2, 7, false, 5, "") + "]",
                        "标段：P1，供应商：S2 未投标"));
    }

    @ParameterizedTest(name = "{0} on {1}")
    @MethodSource("cases")
    void passesBillOneAndStopsBillTwo(Class<?> validator, String entity, String op, String rows, String message) throws Exception {
        String json = data(validator, entity, op, rows);
        // The expected message is compared in full, so for validators that report several problems
        // the texts run on with no separator, as in the publish and unpublish cases.
        RunnerSupport.assertPassesOneStopsTwo(json, entity, op, message);
    }

    @Test
    void aProjectWhoseFlowHasNoSupplierReplyNeedsNoPublishedTask() throws Exception {
        // Only audit 3 is loaded; project 3 uses flow config 9, which has no
        // issupplierreplyaptitude parameter, and no task row exists, yet the result must be
        // passed.
        String json = data(SrcAptitudePublishValidator.class, APT, "aptopen", REPLY_FLOWS + ",'src_aptitudeaudit':[{'id':3}]");
        assertEquals("passed", RunnerSupport.validate(json, APT, 3, "aptopen"));
    }

    @Test
    void packagesWithTooFewTendersAreNamed() throws Exception {
        // Project 2 is split (managetype '2') and its tenders point at package 5, named P1, so the
        // message names P1 and gives no counts; tenders again leaves one valid tender against
        // winerqty 2.
        String json = data(SrcTenderSupplierQtyValidator.class, "src_project", "submit", PACKAGES + ",'src_project':[{'id':2,'managetype':'2'}],"
                + "'src_projectf7':[{'id':2,'fid':2,'winerqty':2}]," + tenders(5));
        assertEquals("P1标段有效投标供应商数量少于中标原则的中标供应商数量， 不允许操作。", RunnerSupport.validate(json, "src_project", 2, "submit"));
    }
}
