/*
 * Checks the invite, item supplier, negotiation and source notice validators. One parameterized
 * test runs every case on submit, expecting bill 1 to pass and bill 2 to return its message. The
 * helpers build packages, purchase list rows, supplier rows and quote bills that several cases
 * share. The purlists string is shared by three cases, so its project, package and status choices
 * are meant to fit all of them. A separate test checks the two deadline validators against the
 * current time, matching only the shape of the time they print.
 */
package kd.scm.src.opplugin.validator;

import static kd.bos.host.RunnerSupport.data;
import static kd.bos.host.RunnerSupport.ref;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import kd.bos.host.RunnerSupport;

/**
 * The validators of inviting suppliers, of item suppliers, of negotiation bills and of source
 * notices, run as configured through the runner: bill 1 passes, bill 2 is stopped with the message
 * its check gives.
 */
class SrcInviteNegotiateValidatorsTest {

    /**
     * Three packages with ids 5 to 7, named P1 to P3. Each row's package field repeats its own id.
     */
    private static final String PACKAGES = "'src_packagef7':[{'id':5,'packagename':'P1','package':5},"
            + "{'id':6,'packagename':'P2','package':6},{'id':7,'packagename':'P3','package':7}]";

    /** A src_purlistf7 row of a project for an item, in a package, with a status. */
    private static String purlist(long id, long project, long item, long pkg, String status) {
        // The project is written as a plain id, while the item and package are references. Every
        // row is a non-business item of bill type 1, and only the status varies between rows (C or
        // E).
        return "{'id':" + id + ",'project':" + project + ",'purlist':" + ref("src_purlist", item) + ",'package':"
                + ref("src_packagef7", pkg) + ",'isbizitem':false,'billtype':'1','entrystatus':'" + status + "'}";
    }

    /** A supplier row, invited or not, in a package. */
    private static String invited(long id, boolean invite, long pkg) {
        // The note is always empty, so any uninvited row built here has no note.
        return "{'id':" + id + ",'isinvite':" + invite + ",'note':'','package':" + ref("src_packagef7", pkg) + "}";
    }

    /** A supplier row whose linked items are these src_purlistf7 rows. */
    private static String linked(long id, long... items) {
        StringBuilder rows = new StringBuilder();
        for (long item : items) {
            // The id is id * 10 + item. With the values used here this gives 21, 22, 33, 41 and
            // 51, which are distinct. Other inputs can collide, for example id 2 with item 2
            // against id 1 with item 12.
            rows.append(rows.length() == 0 ? "" : ",").append("{'id':").append(id * 10 + item).append(",'fbasedataid':")
                    .append(ref("src_purlistf7", item)).append('}');
        }
        // The link rows form the supplier's purlists list.
        return "{'id':" + id + ",'purlists':[" + rows + "]}";
    }

    /**
     * Each case lists the validator, entity, rows and expected message; the operation is always
     * submit.
     */
    static Stream<Arguments> cases() {
        // Project 1's item 13 (package P3) has ended; project 2's package P2 has no invited supplier.
        String purlists = "'src_purlistf7':[" + purlist(11, 1, 11, 5, "C") + "," + purlist(12, 1, 12, 6, "C") + ","
                + purlist(13, 1, 13, 7, "E") + "," + purlist(21, 2, 21, 5, "C") + "," + purlist(22, 2, 22, 6, "C") + "]";
        // Both projects use manage type 2, which the invite submit case reads through each bill's
        // parentid.
        String projects = "'src_project':[{'id':1,'managetype':'2'},{'id':2,'managetype':'2'}]";
        // An unclosed item reference; the case text adds the id and the two closing braces.
        String item = "{'_entity':'src_purlist','id':";
        // Invite submit stops bill 2 because P2's only supplier is not invited. The note check
        // lists rows 1 and 3 of bill 2, both uninvited with empty notes. Bill 1's uninvited row
        // has a note. Bill 2 of the purlist check links item 11 of project 1 and leaves out its
        // own item 22. Currency is missing on bill 2's rows 2 and 3.
        return Stream.of(
                Arguments.of(SrcInviteSupplierEntrySubmitValidator.class, "src_invitesupplier", PACKAGES + "," + purlists + ","
                        + projects + ",'pds_sourcetype':[{'id':1,'number':'C0101'}],'src_invitesupplier':["
                        + "{'id':1,'parentid':1,'sourcetype':" + ref("pds_sourcetype", 1) + ",'entrysupplier':["
                        + invited(1, true, 5) + "," + invited(2, true, 6) + "]},"
                        + "{'id':2,'parentid':2,'sourcetype':" + ref("pds_sourcetype", 1) + ",'entrysupplier':["
                        + invited(3, true, 5) + "," + invited(4, false, 6) + "]}]",
                        "标段：P2,未邀请供应商。如果该标段无供应商报名，请发起“标的流标变更”，将该标段下所有标的都进行流标处理。"),
                Arguments.of(SrcInviteUnInviteNoteValidator.class, "src_invitesupplier", "'src_invitesupplier':["
                        + "{'id':1,'entrysupplier':[{'id':1,'isinvite':true,'note':''},{'id':2,'isinvite':false,'note':'late'}]},"
                        + "{'id':2,'entrysupplier':[" + invited(3, false, 5) + "," + invited(4, true, 5) + "," + invited(5, false, 5) + "]}]",
                        "选择供应商分录：1、3行未邀请供应商的备注未填写。"),
                Arguments.of(SrcInviteSupplierPurlistValidator.class, "src_invitesupplier", purlists + ",'src_invitesupplier':["
                        + "{'id':1,'projectf7':" + ref("src_project", 1) + ",'entrysupplier':[" + linked(1, 11, 12) + "," + linked(2, 13) + "]},"
                        + "{'id':2,'projectf7':" + ref("src_project", 2) + ",'entrysupplier':[" + linked(3, 21, 11) + "]}]",
                        "选择供应商关联的标的，与通用报价单的标的不一致，可能遗漏或无效，请重新选择或清空。"),
                // Bill 1 leaves out the ended item 13 and its row without an item is dropped; bill 2 misses item 22.
                Arguments.of(SrcItemSupplierPurListValidator.class, "src_itemsupplier", purlists + ",'src_itemsupplier':["
                        + "{'id':1,'parentid':'1','entryentity':[{'id':1,'purlist':" + item + "11}},{'id':2,'purlist':" + item + "12}},{'id':9}]},"
                        + "{'id':2,'parentid':'2','entryentity':[{'id':3,'purlist':" + item + "21}}]}]",
                        "标的供应商标的与采购清单不一致，请先保存。"),
                Arguments.of(SrcNegotiateBillPurlistValidator.class, "src_negotiatebill", "'bd_currency':[{'id':1}],"
                        + "'src_negotiatebill':[{'id':1},{'id':2}],'src_purlistf7':["
                        + "{'id':11,'parentid':'1','purlistseq':1,'materialnane':'Steel','currency':" + ref("bd_currency", 1) + "},"
                        + "{'id':21,'parentid':'2','purlistseq':1,'materialnane':'Steel','currency':" + ref("bd_currency", 1) + "},"
                        + "{'id':22,'parentid':'2','purlistseq':2,'materialnane':'Bolt'},{'id':23,'parentid':'2','purlistseq':3,'materialnane':'Nut'}]",
                        "报价币种不能为空：2 Bolt;3 Nut。"),
                // Half of 3 quote bills and one more: 2 audited pass, 1 does not.
                Arguments.of(SrcNegotiateOpenQuoteNumValidator.class, "src_negotiatebill", "'src_project':[{'id':1},{'id':2}],"
                        + "'src_negotiatebill':[{'id':1,'quotenum':'2','turns':'1','project':" + ref("src_project", 1) + "},"
                        + "{'id':2,'quotenum':'2','turns':'1','project':" + ref("src_project", 2) + "}],'tnd_quotebill':["
                        + quote(1, 1, 1, "C") + "," + quote(2, 1, 1, "C") + "," + quote(3, 1, 1, "B") + "," + quote(4, 2, 1, "C") + ","
                        + quote(5, 2, 1, "A") + "," + quote(6, 2, 1, "B") + "," + quote(7, 2, 2, "C") + "]",
                        "当前已报价供应商数为(1), 不符合最低要求(2)。"),
                // Bill 1's audited quote and started bidding are of another round.
                Arguments.of(SrcNegotiateUnAuditValidator.class, "src_negotiatebill", "'src_project':[{'id':1},{'id':2}],"
                        + "'src_negotiatebill':[{'id':1,'negotiatetype':'4','turns':'1','project':" + ref("src_project", 1) + "},"
                        + "{'id':2,'negotiatetype':'4','turns':'1','isquotebidopen':true,'project':" + ref("src_project", 2) + "}],"
                        + "'tnd_quotebill':[" + quote(1, 1, 2, "C") + "," + quote(2, 2, 1, "C") + "],"
                        + "'src_vie_turns':[{'id':1,'billid':1,'turns':'2'},{'id':2,'billid':2,'turns':'1'}]",
                        "此议价单供应商已报价，不允许反审核。此议价单已开标，不允许反审核。竞价已启动，不允许反审核。"),
                Arguments.of(SrcSourceNoticeSubmitValidator.class, "src_sourcenotice", "'src_sourcenotice':["
                        + "{'id':1,'supscope':'2','entryentity':[{'id':1}]},{'id':2,'supscope':'2'}]",
                        "当公告范围为指定供应商时，参与供应商不能为空。"));
    }

    /**
     * A quote bill with its project as a plain id; the round and the status are written as
     * strings.
     */
    private static String quote(long id, long project, long turns, String status) {
        return "{'id':" + id + ",'project':" + project + ",'turns':'" + turns + "','billstatus':'" + status + "'}";
    }

    @ParameterizedTest(name = "{0} on {1}")
    @MethodSource("cases")
    void passesBillOneAndStopsBillTwo(Class<?> validator, String entity, String rows, String message) throws Exception {
        // Builds the configuration for the submit operation and expects bill 1 to pass and bill 2
        // to return the message.
        String json = data(validator, entity, "submit", rows);
        RunnerSupport.assertPassesOneStopsTwo(json, entity, "submit", message);
    }

    @Test
    void deadlinesAreCheckedAgainstTheClock() throws Exception {
        // Bill 1's deadline is in the past and bill 2's in the future. Bill 3 is of negotiation
        // type 2 with no deadline, and bill 4 adds open type 3, also with no deadline.
        String bills = "'src_negotiatebill':[{'id':1,'negotiatetype':'1','deadline':'2000-01-01 00:00:00'},"
                + "{'id':2,'negotiatetype':'1','deadline':'2999-01-01 00:00:00'},{'id':3,'negotiatetype':'2'},"
                + "{'id':4,'negotiatetype':'2','opentype':'3'}]";
        // The same bills are configured for the open operation, so the open check is asked for
        // bills 1 and 2.
        String open = data(SrcNegotiateOpenDeadlineValidator.class, "src_negotiatebill", "open", bills);
        assertEquals("passed", RunnerSupport.validate(open, "src_negotiatebill", 1, "open"));
        // The current time is matched only by shape: 20 followed by two digits, then 14 characters
        // for the "MM-dd HH:mm:ss" part, as in "01-01 00:00:00". The test therefore only holds in
        // the years 2000 to 2099.
        assertTrue(RunnerSupport.validate(open, "src_negotiatebill", 2, "open")
                .matches("当前时间\\(20\\d\\d-.{14}\\)早于报价截止时间\\(2999-01-01 00:00:00\\), 不允许开标。"));
        // On submit the outcomes invert: the past deadline of bill 1 is rejected and bill 2's
        // future one passes.
        String submit = data(SrcNegotiateSubmitDeadlineValidator.class, "src_negotiatebill", "submit", bills);
        assertTrue(RunnerSupport.validate(submit, "src_negotiatebill", 1, "submit")
                .matches("报价截止时间\\(2000-01-01 00:00:00\\)必须大于当前时间\\(20\\d\\d-.{14}\\)。"));
        assertEquals("passed", RunnerSupport.validate(submit, "src_negotiatebill", 2, "submit"));
        // Bill 3 has no deadline and passes. Bill 4, with open type 3 and no deadline, is stopped.
        assertEquals("passed", RunnerSupport.validate(submit, "src_negotiatebill", 3, "submit"));
        assertEquals("线上议价或自动开标，报价截止时间不能为空。", RunnerSupport.validate(submit, "src_negotiatebill", 4, "submit"));
    }
}
