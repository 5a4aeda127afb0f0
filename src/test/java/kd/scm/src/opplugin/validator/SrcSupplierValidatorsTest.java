/*
 * Builds small data sets for the project supplier validators and runs each through RunnerSupport
 * under the submit operation. Row text is single-quoted JSON. ACCOUNTS and the per-case strings
 * supply the suppliers, accounts, source classes and projects the bills refer to. selectRow and
 * itemRow build entry rows that point at bd_supplier through ref. Each parameterized case pairs a
 * validator and entity with the message bill 2 must be stopped with, and the two plain tests check
 * a single bill by id through validate.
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
 * The validators of a project's suppliers (accounts, single source) and deadlines, run as
 * configured through the runner: bill 1 passes, bill 2 is stopped with the message its check gives.
 */
class SrcSupplierValidatorsTest {

    /**
     * Supplier 5 has an enabled account, 6 a disabled one, 7 none; project 1 is an ordinary one,
     * project 3 a quick sourcing one.
     */
    private static final String ACCOUNTS = "'bd_supplier':[{'id':5,'name':'S5','bizpartner':15},{'id':6,'name':'S6','bizpartner':16},"
            + "{'id':7,'name':'S7','bizpartner':17}],'bos_bizpartneruser':[{'id':1,'bizpartner':15,'enable':'1'},{'id':2,'bizpartner':16,'enable':'0'}],"
            + "'pds_sourceclass':[{'id':1,'number':'C011401'},{'id':2,'number':'C011402'}],"
            + "'src_project':[{'id':1,'sourceclass':" + ref("pds_sourceclass", 1) + "},{'id':3,'sourceclass':" + ref("pds_sourceclass", 2) + "}]";

    /**
     * Builds one row of the entrysupplier entry, with isinvite and ispuragent written as JSON
     * booleans. Bill 1 of the first case gets past the account check only through its rows with
     * isinvite false or ispuragent true, because those are the rows whose suppliers lack a usable
     * account.
     */
    private static String selectRow(long id, long supplier, boolean invited, boolean agent) {
        return "{'id':" + id + ",'supplier':" + ref("bd_supplier", supplier) + ",'isinvite':" + invited + ",'ispuragent':" + agent + "}";
    }

    /**
     * Builds one row of entryentity with its multi-valued supplier field. The more argument is
     * spliced in after the id, so it is either empty or starts with a comma. Each supplier becomes
     * a sub-row with id id * 10 + supplier, so itemRow(4, "", 5, 7) gives sub-rows 45 and 47.
     * These ids stay distinct only while suppliers are below 10.
     */
    private static String itemRow(long id, String more, long... suppliers) {
        StringBuilder rows = new StringBuilder();
        for (long supplier : suppliers) {
            // The builder's length decides the separator, so a comma goes before every sub-row
            // except the first.
            rows.append(rows.length() == 0 ? "" : ",").append("{'id':").append(id * 10 + supplier).append(",'fbasedataid':")
                    .append(ref("bd_supplier", supplier)).append('}');
        }
        return "{'id':" + id + more + ",'supplier':[" + rows + "]}";
    }

    /**
     * In the first case bill 2 names S6 as well as S7, so a disabled account (enable '0') stops a
     * supplier just as a missing one does. In the second case S7 is named once, although two item
     * rows carry it.
     */
    static Stream<Arguments> cases() {
        // Shared by both single-source cases. Project 9 carries managetype '1' with source type
        // C0101 for the item supplier bill. Flow config 1 carries managetype '2' for the request.
        String bidTypes = "'pds_sourcetype':[{'id':1,'number':'C0101'}],'pds_flowconfig':[{'id':1,'managetype':'2'}],"
                + "'src_project':[{'id':9,'managetype':'1','sourcetype':" + ref("pds_sourcetype", 1) + "}]";
        // In the request case bill 1 passes even though P2 has a second row, because that row's
        // supname is blank. Bill 2 puts A and B both in P1, so P1 counts 2.
        String pkgs = "'src_packagef7':[{'id':5,'packagename':'P1'},{'id':6,'packagename':'P2'}]";
        // In the deadline cases the bill ids match the src_project_base ids. Bill 1 therefore
        // reads a past date, and bill 2 reads the 2999 date that appears in its message.
        return Stream.of(
                // Bill 1: S7 without account is not invited, S6 is a purchasing agent.
                Arguments.of(SrcSelectSupplierAccountValidator.class, "src_supplier_select", ACCOUNTS + ",'src_supplier_select':["
                        + "{'id':1,'parentid':'1','entrysupplier':[" + selectRow(3, 5, true, false) + "," + selectRow(4, 7, false, false) + ","
                        + selectRow(5, 6, true, true) + "]},{'id':2,'parentid':'1','entrysupplier':[" + selectRow(6, 5, true, false) + ","
                        + selectRow(7, 6, true, false) + "," + selectRow(8, 7, true, false) + "]}]",
                        "以下供应商无账号，请联系管理员维护供应商账号后再提交:\nS6\nS7"),
                Arguments.of(SrcItemSupplierAccountValidator.class, "src_itemsupplier", ACCOUNTS + ",'src_itemsupplier':["
                        + "{'id':1,'parentid':'1','entryentity':[" + itemRow(3, "", 5) + "]},{'id':2,'parentid':'1','entryentity':["
                        + itemRow(4, "", 5, 7) + "," + itemRow(5, "", 7) + "]}]",
                        "以下供应商无账号，请联系管理员维护供应商账号后再提交:\nS7"),
                Arguments.of(SrcSupplierUniqueValidator.class, "src_itemsupplier", bidTypes + ",'src_purlistf7':[{'id':8,'materialnane':'M1'}],"
                        + "'src_itemsupplier':[{'id':1,'projectf7':" + ref("src_project", 9) + ",'entryentity':[" + itemRow(3, "", 5) + "]},"
                        + "{'id':2,'projectf7':" + ref("src_project", 9) + ",'entryentity':[" + itemRow(4, ",'purlist':" + ref("src_purlistf7", 8), 5, 6) + "]}]",
                        "寻源方式为单一来源时，标的(M1)仅允许选择1家供应商。当前供应商数为(2)，请修改后再提交。"),
                // A request reads its flow's managetype: suppliers are counted by package.
                Arguments.of(SrcSupplierUniqueValidator.class, "src_apply", bidTypes + "," + pkgs + ",'src_apply':["
                        + "{'id':1,'srctype2':" + ref("pds_flowconfig", 1) + ",'entrysupplier':[{'id':3,'supname':'A','package':" + ref("src_packagef7", 5)
                        + "},{'id':4,'supname':'B','package':" + ref("src_packagef7", 6) + "},{'id':5,'supname':' ','package':" + ref("src_packagef7", 6) + "}]},"
                        + "{'id':2,'srctype2':" + ref("pds_flowconfig", 1) + ",'entrysupplier':[{'id':6,'supname':'A','package':" + ref("src_packagef7", 5)
                        + "},{'id':7,'supname':'B','package':" + ref("src_packagef7", 5) + "}]}]",
                        "寻源方式为单一来源时，标段(P1)仅允许选择1家供应商。当前供应商数为(2)，请修改后再提交。"),
                Arguments.of(SrcSelectSupplierReplyDateValidator.class, "src_supplier_select", "'src_supplier_select':[{'id':1},{'id':2}],"
                        + "'src_project_base':[{'id':1,'replydate':'2000-01-01 00:00:00'},{'id':2,'replydate':'2999-01-01 00:00:00'}]",
                        "报名截止时间(2999-01-01 00:00:00)未到，请等报名结束后再提交。"),
                Arguments.of(SrcSelectSupplierStopBidDateValidator.class, "src_supplier_select", "'src_supplier_select':[{'id':1},{'id':2}],"
                        + "'src_project_base':[{'id':1,'stopbiddate':'2000-01-01 00:00:00'},{'id':2,'stopbiddate':'2999-01-01 00:00:00'}]",
                        "投标截止时间(2999-01-01 00:00:00)未到，请等投标结束后再提交。"),
                // Bill 1's deadline is the greatest date, which stands for none.
                Arguments.of(SrcStopBidDateValidator.class, "src_project_base",
                        "'src_project_base':[{'id':1,'stopbiddate':'9999-12-31 23:59:59'},{'id':2,'stopbiddate':'2999-01-01 00:00:00'}]",
                        "2999-01-01 00:00:00截标时间未到，不允许进行此操作。"));
    }

    @ParameterizedTest(name = "{0} on {1}")
    @MethodSource("cases")
    void passesBillOneAndStopsBillTwo(Class<?> validator, String entity, String rows, String message) throws Exception {
        String json = data(validator, entity, "submit", rows);
        RunnerSupport.assertPassesOneStopsTwo(json, entity, "submit", message);
    }

    @Test
    void quickSourcingProjectsNeedNoSupplierAccounts() throws Exception {
        String json = data(SrcSelectSupplierAccountValidator.class, "src_supplier_select", "submit", ACCOUNTS
                + ",'src_supplier_select':[{'id':4,'parentid':'3','entrysupplier':[" + selectRow(3, 7, true, false) + "]}]");
        // Bill 4's parentid '3' points at project 3, whose source class is C011402. Supplier 7 is
        // invited and has no account, yet the result is passed.
        assertEquals("passed", RunnerSupport.validate(json, "src_supplier_select", 4, "submit"));
    }

    @Test
    void aProjectWithASourcingFlowAndNoMethodIsChecked() throws Exception {
        // Project 9 here has only a srctype flow config with no managetype, and no sourcetype at
        // all. Bill 3 still gets the per-item message, because suppliers 5 and 6 both sit on item
        // 8 (M1).
        String json = data(SrcSupplierUniqueValidator.class, "src_itemsupplier", "submit", "'pds_flowconfig':[{'id':1}],"
                + "'src_project':[{'id':9,'srctype':" + ref("pds_flowconfig", 1) + "}],'src_purlistf7':[{'id':8,'materialnane':'M1'}],"
                + "'src_itemsupplier':[{'id':3,'projectf7':" + ref("src_project", 9) + ",'entryentity':["
                + itemRow(4, ",'purlist':" + ref("src_purlistf7", 8), 5, 6) + "]}]");
        assertEquals("寻源方式为单一来源时，标的(M1)仅允许选择1家供应商。当前供应商数为(2)，请修改后再提交。",
                RunnerSupport.validate(json, "src_itemsupplier", 3, "submit"));
    }
}
