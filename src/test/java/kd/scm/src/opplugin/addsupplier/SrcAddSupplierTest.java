/*
 * Checks two ways of adding suppliers to project 1: confirming an adding bill with
 * SrcAddSupplierOp, and auditing and unauditing the project with SrcAutoAddSupplierOp. Each test
 * builds its data as "{" plus the PROJECT text plus further tables plus "}". PROJECT ends with a
 * comma so a table can follow it. invite(entity) gives the same one-row table for supplier 4 under
 * any entity name, and it is used for both the invitation and enrolment tables.
 */
package kd.scm.src.opplugin.addsupplier;

import static kd.bos.host.RunnerSupport.ref;
import static kd.bos.host.RunnerSupport.values;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.RunnerSupport;
import kd.scm.src.opplugin.SrcAddSupplierOp;
import kd.scm.src.opplugin.SrcAutoAddSupplierOp;

/** Adding suppliers to a project from an adding bill, and by the decision's audit. */
class SrcAddSupplierTest {

    /** Project 1 with one item (301, package 11) and supplier 4 invited; suppliers 5 and 6 to add. */
    private static final String PROJECT = "'_entrytables':{'src_purlist_stand.entryentity':'src_purlistf7'},"
            + "'bos_formmeta':[{'id':1,'number':'src_purlist_stand'}],'bd_sourceclass':[{'id':2,'number':'C011402'}],"
            + "'src_project':[{'id':1,'sourceclass':" + ref("bd_sourceclass", 2) + "}],"
            + "'bd_supplier':[{'id':4,'name':'S4'},{'id':5,'name':'S5','societycreditcode':'C5','entry_linkman':["
            + "{'id':51,'contactperson':'L1'},{'id':52,'contactperson':'L2','phone':'P2','isdefault_linkman':true}]},"
            + "{'id':6,'name':'S6','entry_linkman':[]}],"
            + "'src_purlistf7':[{'id':301,'project':" + ref("src_project", 1) + ",'purlist':" + ref("src_purlistf7", 301)
            + ",'package':" + ref("src_packagef7", 11) + ",'supplier':0,'turns':'1','compkey':" + ref("bos_formmeta", 1)
            + ",'materialnane':'M1','entrystatus':'C'}],'src_packagef7':[{'id':11,'packagename':'P1'}],"
            + "'src_bidopensupplier':[{'id':41,'billid':1,'entryparentid':1,'package':11,'supplier':4}],"
            + "'bd_feeway':[{'id':8,'number':'C020702'}],'src_paymanage_cfg':[{'id':1,'feeway':" + ref("bd_feeway", 8)
            + ",'docamount':50,'feeamount':200}],";

    /**
     * Row 42 for supplier 4 on package 11, with linkman and phone null. It is shared by both
     * tables so their checks match.
     */
    private static String invite(String entity) {
        return "'" + entity + "':[{'id':42,'billid':1,'entryparentid':1,'package':11,'suppliertype':'bd_supplier',"
                + "'supplier':4,'supname':'S4','isselect':'1','isinvite':true,'linkman':null,'phone':null}]";
    }

    @Test
    void confirmingAddsTheSuppliersOnceEach() throws Exception {
        // Supplier 5 is on both entry rows of the bill and is added once.
        String data = "{" + PROJECT + invite("src_supplierinvite") + "," + invite("src_enrollsupplier")
                + ",'src_addsupplier':[{'id':100,'entityname':'src_negotiatebill','project':" + ref("src_project", 1)
                + ",'billid':7,'turns':'2','entryentity':[{'id':101,'supplier':[{'fbasedataid':" + ref("bd_supplier", 5)
                + "},{'fbasedataid':" + ref("bd_supplier", 6) + "}]},{'id':102,'supplier':[{'fbasedataid':"
                + ref("bd_supplier", 5) + "}]}]}]}";
        // Bill 100 lists supplier 5 and 6 on its first entry, and 5 again on its second.
        RunnerSupport run = RunnerSupport.plugin(data, "src_addsupplier", "100", "confirm", SrcAddSupplierOp.class);
        // Supplier 4 is untouched (istender null). Suppliers 5 and 6 are added once each with
        // istender 1.
        assertEquals("[4/null, 5/1, 6/1]", values(run, "src_bidopensupplier", "supplier", "istender").toString());
        for (String entity : new String[] {"src_supplierinvite", "src_enrollsupplier"}) {
            // supname comes from the supplier's name. Supplier 5's linkman is L2, its default row,
            // not the first row L1. Supplier 6 has no linkman rows, so linkman stays null.
            assertEquals("[4/11/S4/null, 5/11/S5/L2, 6/11/S6/null]",
                    values(run, entity, "supplier", "package", "supname", "linkman").toString());
        }
        // The original row, supplier 0, is kept. Copies for suppliers 5 and 6 take turns 2 from
        // the bill, billtype 3, and entryparentid 7 from the bill's billid.
        assertEquals("[0/1/null/null, 5/2/3/7, 6/2/3/7]",
                values(run, "src_purlistf7", "supplier", "turns", "billtype", "entryparentid").toString());
        // One list row is made, with parentid 7 from billid and pentitykey from the bill's
        // entityname.
        assertEquals("[7/src_negotiatebill]", values(run, "src_purlist_stand", "parentid", "pentitykey").toString());
        // The project charges by project: each invited supplier owes the document fee and the bond.
        assertEquals("[4/250/A, 5/250/A, 6/250/A]", values(run, "src_payment", "supplier", "amount", "entrystatus").toString());
    }

    @Test
    void decisionAuditAddsTheInvitedSuppliersAndUnauditRemovesTheirRows() throws Exception {
        // The replace inserts a second invitation row, 43 for supplier 5, before the table's
        // closing "}]".
        String data = "{" + PROJECT + invite("src_supplierinvite").replace("}]", "},{'id':43,'billid':1,'package':11,"
                + "'supplier':5}]") + "," + invite("src_enrollsupplier") + "}";
        RunnerSupport audit = RunnerSupport.plugin(data, "src_project", "1", "audit", SrcAutoAddSupplierOp.class);
        // Each invited supplier, 4 and 5, gets its own item row with billtype 2. The original
        // supplier-0 row is left as it was.
        assertEquals("[0/null, 4/2, 5/2]", values(audit, "src_purlistf7", "supplier", "billtype").toString());
        // Supplier 4's tender row was already there; only supplier 5 is added.
        assertEquals("[4, 5]", values(audit, "src_bidopensupplier", "supplier").toString());
        RunnerSupport unaudit = RunnerSupport.plugin(audit.data.toJSONString(), "src_project", "1", "unaudit",
                SrcAutoAddSupplierOp.class);
        // The unaudit removes the billtype-2 rows and keeps the original.
        assertEquals("[0/null]", values(unaudit, "src_purlistf7", "supplier", "billtype").toString());
        // The single list row is left with an empty item entry.
        assertEquals("[[]]", values(unaudit, "src_purlist_stand", "entryentity").toString());
    }
}
