/*
 * Checks the project setup validators. One parameterized test covers base information, members,
 * open control, fees, offline assessment and the purchase list. A second test covers invited
 * supplier counts, where the thresholds come from a win rule page. Builders for base rows, open
 * confirmations, members, template entries and invited suppliers keep each case's rows short. In
 * every case bill 1 is expected to pass and bill 2 to return the exact message, possibly several
 * messages joined.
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
 * The validators of a project's setup (base information, members, open control, fees, offline
 * assessment, invited suppliers, purchase list), run as configured through the runner: bill 1
 * passes, bill 2 is stopped with the message its check gives.
 */
class SrcProjectSetupValidatorsTest {

    /** A project base information row. */
    private static String base(long id, String openType, String manageType) {
        // Tax, decision and tender types are fixed at 1; only the open type and manage type vary.
        return "{'id':" + id + ",'opentype':'" + openType + "','managetype':'" + manageType
                + "','taxtype':'1','decisiontype':'1','tendertype':'1'}";
    }

    /** A member's confirmation of opening the project's bid. */
    private static String opened(long id, long project, long bidder, boolean open) {
        // The confirmation is about opening the bid (bizobject src_bidopen). The open flag says
        // whether this member confirmed.
        return "{'id':" + id + ",'project':" + ref("src_project", project) + ",'bizobject':'src_bidopen','bidder':"
                + ref("bos_user", bidder) + ",'isopen':" + open + "}";
    }

    /**
     * Template 9 contains the fee configuration and quick assessment components; the fee and
     * offline assessment cases use it.
     */
    private static final String TPL = "'src_settingtpl':[{'id':9,'compentry':[{'id':91,'bizobject':'src_paymanage_cfg'},"
            + "{'id':92,'bizobject':'src_bidassess_quick'}]}]";

    /** A project member in a business role. */
    private static String member(long id, long role, long bidder) {
        // The role and the bidder are both references, so two rows can give one person two roles.
        return "{'id':" + id + ",'bizrole':" + ref("pds_bizrole", role) + ",'bidder':" + ref("bos_user", bidder) + "}";
    }

    /** A template entry row: a component of a template. */
    private static String tpl(long id, long template, String comp) {
        // The template a component belongs to can differ from the bill's own template, which the
        // purchase list case relies on.
        return "{'id':" + id + ",'tmp_template':" + ref("src_settingtpl", template) + ",'tmp_bizobject':'" + comp + "'}";
    }

    /** An invited supplier of a package. */
    private static String invited(long id, long pkg, long supplier) {
        // Every supplier built here is invited; only its package and supplier vary.
        return "{'id':" + id + ",'package':" + ref("src_packagef7", pkg) + ",'supplier':" + ref("bd_supplier", supplier)
                + ",'isinvite':true}";
    }

    /**
     * Each case lists the validator, entity, operation, rows and message. In the base information
     * case, bill 2's header has manage type 1 but its base row has 2. Its flow config also asks
     * for negotiation control. In the manager case, bill 2's only role has number SYS002 rather
     * than SYS001. In the open control case, project 2 has one confirmed member against the
     * scheme's minimum of 2.
     */
    static Stream<Arguments> cases() {
        // Bill 2 of the fee case has a flow config without parameters and a document amount of 0,
        // and gets two messages. Bill 1 has the auto-publish parameter and an amount of 100. Bill
        // 2 of the offline assessment case has a total score of 0, while bill 1 has 80.
        return Stream.of(
                Arguments.of(SrcProjectBaseInfoValidator.class, "src_project_base", "save",
                        "'pds_flowconfig':[{'id':4,'paramentry':[{'id':1,'paramkey':'isNeedNegotiateControl','paramvalue':'true'}]}],"
                        + "'src_project':[" + base(1, "1", "1") + ",{'id':2,'managetype':'1','taxtype':'1','decisiontype':'1',"
                        + "'tendertype':'1','srctype':" + ref("pds_flowconfig", 4) + "}],'src_project_base':[" + base(1, "1", "1") + ","
                        + base(2, "2", "2") + "]",
                        "当前流程没有开技术标节点和开商务标节点，开标方式不能为“先开技术后开商务”。"
                        + "寻源项目表头的管理方式与基本信息组件不一致，请重新选择。本流程需要进行议价管控，请选择议价管控方案。"),
                Arguments.of(SrcProjectManManagerValidator.class, "src_projectman", "save",
                        "'scm_appparameter':[{'id':1,'appid':'0DUM2+6E41IA','paramkey':'isbidderauth','paramvalue':true}],"
                        + "'pds_bizrole':[{'id':3,'number':'SYS001'},{'id':4,'number':'SYS002'}],'src_projectman':["
                        + "{'id':1,'entryentity':[{'id':5,'bizrole':" + ref("pds_bizrole", 3) + "}]},"
                        + "{'id':2,'entryentity':[{'id':6,'bizrole':" + ref("pds_bizrole", 4) + "}]}]",
                        "启用项目成员权限控制时，项目成员须包含项目负责人角色。"),
                Arguments.of(SrcOpenControlValidator.class, "src_bidopen", "open",
                        "'pds_openscheme':[{'id':5,'opennum':2}],'src_bidopen':[{'id':1},{'id':2}],'src_project_base':["
                        + "{'id':1,'isopencontrol':true,'tecscheme':" + ref("pds_openscheme", 5) + "},"
                        + "{'id':2,'isopencontrol':true,'tecscheme':" + ref("pds_openscheme", 5) + "}],'pds_bidopendetail':["
                        + opened(11, 1, 31, true) + "," + opened(12, 1, 32, true) + "," + opened(13, 2, 31, true) + ","
                        + opened(14, 2, 32, false) + "]",
                        "已确认开标的项目成员人数(1)，不符合开标控制的最低人数要求(2)。"),
                // Bill 2's two encryption roles are held by one person.
                Arguments.of(SrcProjectManValidator.class, "src_projectman", "save", "'pds_openscheme':[{'id':5,'encryptnum':2,"
                        + "'opennum':1,'encryptrole':[{'id':1,'fbasedataid':" + ref("pds_bizrole", 3) + "},{'id':2,'fbasedataid':"
                        + ref("pds_bizrole", 4) + "}],'openrole':[{'id':3,'fbasedataid':" + ref("pds_bizrole", 4) + "}]}],"
                        + "'src_project_base':[{'id':1,'isopencontrol':true,'tecscheme':" + ref("pds_openscheme", 5) + "},"
                        + "{'id':2,'isopencontrol':true,'tecscheme':" + ref("pds_openscheme", 5) + "}],'src_projectman':["
                        + "{'id':1,'entryentity':[" + member(11, 3, 31) + "," + member(12, 4, 32) + "]},"
                        + "{'id':2,'entryentity':[" + member(13, 3, 31) + "," + member(14, 4, 31) + "]}]",
                        "开标/开技术标参与加密项目成员人数(1), 不符合最低人数要求(2)。"),
                Arguments.of(SrcPaymanageCfgValidator.class, "src_project", "submit", TPL
                        + ",'pds_flowconfig':[{'id':4,'paramentry':[{'id':1,'paramkey':'isautopublish','paramvalue':'true'}]},{'id':6}],"
                        + "'bd_feeway':[{'id':1,'number':'C020702'}],'src_project':[{'id':1,'template':" + ref("src_settingtpl", 9)
                        + ",'srctype':" + ref("pds_flowconfig", 4) + "},{'id':2,'template':" + ref("src_settingtpl", 9)
                        + ",'srctype':" + ref("pds_flowconfig", 6) + "}],'src_paymanage_cfg':["
                        + "{'id':1,'feeway':" + ref("bd_feeway", 1) + ",'feeitem':" + ref("pds_feeitem", 775219867547625472L) + ",'docamount':100},"
                        + "{'id':2,'feeway':" + ref("bd_feeway", 1) + ",'feeitem':" + ref("pds_feeitem", 775219867547625472L) + ",'docamount':0}]",
                        "当前项目需要收费，请先邀请供应商。请先录入标书费。"),
                Arguments.of(SrcOfflineBidAssessValidator.class, "src_bidassess", "submit", TPL
                        + ",'src_projectf7':[{'id':1,'scoretype':'2','ismanualscore':false}],'src_bidassess':[{'id':1,'template':"
                        + ref("src_settingtpl", 9) + ",'projectf7':" + ref("src_projectf7", 1) + "},{'id':2,'template':"
                        + ref("src_settingtpl", 9) + ",'projectf7':" + ref("src_projectf7", 1) + "}],"
                        + "'src_bidassess_biz':[{'id':5,'billid':1,'sumscore':80},{'id':6,'billid':2,'sumscore':0}]",
                        "线下评标，请录入指标占比和评标得分，再进行综合计算。"),
                // Bill 2 is of another template than its quote list component.
                Arguments.of(SrcPurlistValidator.class, "src_purlist", "save", "'src_purlist':[{'id':1,'template':"
                        + ref("src_settingtpl", 9) + ",'tplentry':[" + tpl(3, 9, "src_purlist_item") + "," + tpl(4, 9, "src_purlist_stand")
                        + "]},{'id':2,'template':" + ref("src_settingtpl", 9) + ",'tplentry':[" + tpl(5, 9, "src_purlist_item") + ","
                        + tpl(6, 8, "src_purlist_stand") + "]}]",
                        "当前采购清单没有包含报价单组件，请重新选择。"));
    }

    /** Invited suppliers, with the thresholds on the win rule page of the project form. */
    static Stream<Arguments> inviteCases() {
        // Win rule 5 asks for 2 winners and 3 bidders. Project view 1 has manage type 2 and view 2
        // has manage type 1. The supplier invite list is left open, so each case appends its own
        // bills and closes it.
        String head = "'src_packagef7':[{'id':5,'packagename':'P1'},{'id':6,'packagename':'P2'}],'bd_supplier':[{'id':7,'name':'S1'}],"
                + "'src_project':[{'id':1,'managetype':'2'}],'src_winrule':[{'id':5,'winerqty':2,'biderqty':3}],'src_projectf7':["
                + "{'id':1,'managetype':'2'},{'id':2,'managetype':'1'}],'src_supplier_invite':[";
        // In the first case bill 2 adds package P2 with one invited supplier, which is below both
        // 2 and 3. Both messages come back, each followed by a newline. In the second case, on
        // project view 2, bill 2 invites supplier 7 twice, so S1 is reported as repeated.
        return Stream.of(
                Arguments.of(head + "{'id':1,'projectf7':" + ref("src_projectf7", 1) + ",'entrysupplier':[" + invited(11, 5, 7) + ","
                        + invited(12, 5, 8) + "," + invited(13, 5, 9) + "]},{'id':2,'projectf7':" + ref("src_projectf7", 1)
                        + ",'entrysupplier':[" + invited(14, 5, 7) + "," + invited(15, 5, 8) + "," + invited(16, 5, 9) + ","
                        + invited(17, 6, 7) + "]}]",
                        "标段：P2邀请的供应商数量小于中标供应商数量(2个)\n。标段：P2邀请的供应商数量小于最低参与供应商数量(3个)\n。"),
                Arguments.of(head + "{'id':1,'projectf7':" + ref("src_projectf7", 2) + ",'entrysupplier':[" + invited(11, 5, 7) + ","
                        + invited(12, 5, 8) + "," + invited(13, 5, 9) + "]},{'id':2,'projectf7':" + ref("src_projectf7", 2)
                        + ",'entrysupplier':[" + invited(14, 5, 7) + "," + invited(15, 5, 7) + "," + invited(16, 5, 9) + "]}]",
                        "供应商:S1重复。"));
    }

    @ParameterizedTest
    @MethodSource("inviteCases")
    void invitesEnoughSuppliersForTheWinRule(String rows, String message) throws Exception {
        String json = data(SrcInviteSupplierNumberValidator.class, "src_supplier_invite", "save", rows);
        // The extra runner options open the bill view under parent project 1. They bind
        // winrulepageid to win rule 5 so the validator can read its thresholds.
        RunnerSupport.assertPassesOneStopsTwo(json, "src_supplier_invite", "save", message, "--view", "bill", "--parent",
                "src_project:1", "--page", "winrulepageid=src_winrule:5");
    }

    @ParameterizedTest(name = "{0} on {1}")
    @MethodSource("cases")
    void passesBillOneAndStopsBillTwo(Class<?> validator, String entity, String op, String rows, String message)
            throws Exception {
        // Builds the configuration of the case's validator on its entity and operation, followed
        // by the rows, and expects bill 1 to pass and bill 2 to return the message.
        String json = data(validator, entity, op, rows);
        RunnerSupport.assertPassesOneStopsTwo(json, entity, op, message);
    }
}
