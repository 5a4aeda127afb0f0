/*
 * Checks that file gathering copies a project's attachments into a place-on-file bill, and that
 * archiving needs files gathered first. It also checks that each delete plug-in clears its pooled
 * keys from PdsObjectPools. The pool is static shared state, so each case seeds every key it
 * checks with "loaded". A key counts as cleared when a later lookup runs its supplier again and
 * returns "reloaded".
 */
package kd.scm.src.opplugin;

import static kd.bos.host.RunnerSupport.plugin;
import static kd.bos.host.RunnerSupport.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.host.RunnerSupport;
import kd.scm.pds.common.entity.PdsObjectPools;

/** Gathering and archiving a project's files, and clearing deleted schemes from the object pool. */
class SrcFileArchiveAndPoolTest {

    @Test
    void filesAreGatheredThenArchivedAndAProjectWithoutFilesIsRefused() throws Exception {
        // Attachment 71 is in decision 1's attachment panel. Attachment 72 sits on the
        // place-on-file bill itself, and 73 belongs to decision 3. Bill 1 therefore gathers only
        // a.pdf, and bill 2 finds nothing.
        String data = "{'bos_attachment':[{'id':71,'fbilltype':'src_decision','finterid':1,'fattachmentpanel':'attachmentpanel','name':'a.pdf'},"
                + "{'id':72,'fbilltype':'src_placeonfile','finterid':1,'name':'own.pdf'},{'id':73,'fbilltype':'src_decision','finterid':3,'name':'c.pdf'}],"
                + "'src_placeonfile':[{'id':1,'isarchived':false},{'id':2,'isarchived':false}]}";
        RunnerSupport gather = plugin(data, "src_placeonfile", "1,2", "gather", SrcFileGatherOp.class);
        assertTrue(gather.output.contains("message: 项目没有可归集的文件。"), gather.output);
        JSONArray files = row(gather, "src_placeonfile", 1).getJSONArray("fileentry");
        assertEquals(1, files.size());
        assertEquals("a.pdf", files.getJSONObject(0).getString("name"));
        // Running in the order 2,1 shows that bill 1 is still archived after bill 2 is refused for
        // having no gathered files.
        RunnerSupport archive = plugin(gather.data.toJSONString(), "src_placeonfile", "2,1", "archive", SrcFileArchiveOp.class);
        assertTrue(archive.output.contains("message: 没有已归集的文件，请先归集文件。"), archive.output);
        assertEquals(true, row(archive, "src_placeonfile", 1).getBoolean("isarchived"));
        assertEquals(false, row(archive, "src_placeonfile", 2).getBoolean("isarchived"));
    }

    /** Each deleted row clears the keys it is pooled under (and its plug-in rows'); another row's stay. */
    @ParameterizedTest
    @CsvSource(delimiter = ';', value = {
        "SrcSchemeClearPoolOp; src_scheme; 'number':'S01'; src_scheme|S01,src_scheme|1,src_scheme_S01,src_scheme_1; src_scheme|2",
        "SrcPatternClearPoolOp; src_pattern; 'number':'P01'; src_pattern|P01,src_pattern|1,src_pattern_P01,src_pattern_1; src_pattern_P02",
        "SrcExpertFilterClearPoolOp; src_expertscheme; 'number':'E01','entryentity':[{'id':11,'pluginname':'x.ExpertFilter'}];"
            + " src_expertscheme|E01,src_expertscheme_1,x.ExpertFilter; src_expertscheme|2",
        "SrcSupplierFilterClearPoolOp; src_supplierscheme; 'number':'F01','entryentity':[{'id':11,'pluginname':'x.SupFilter'}];"
            + " src_supplierscheme|F01,src_supplierscheme_1,x.SupFilter; x.Other",
        "SrcIndexClearPoolOp; src_index; 'pluginname':'x.Index'; src_index|1,src_index_1,x.Index,src_index|x.Index,src_index_x.Index; src_index|2"})
    void deleteClearsThePool(String plugin, String entity, String fields, String cleared, String kept) throws Exception {
        // Each case row gives the plug-in's simple class name, the entity, row 1's extra fields,
        // the keys to be cleared and one key to be kept. Removing each key before getInstance
        // makes the supplier run, so every key starts at "loaded" whatever earlier cases left in
        // the pool.
        for (String key : (cleared + "," + kept).split(",")) {
            PdsObjectPools.removeInstance(key);
            PdsObjectPools.getInstance(key, () -> "loaded");
        }
        // Row 1 takes the case's fields. Row 2 is a second row that is not deleted.
        String data = "{'" + entity + "':[{'id':1," + fields + "},{'id':2,'number':'N2'}]}";
        RunnerSupport run = plugin(data, entity, "1", "delete", Class.forName("kd.scm.src.opplugin." + plugin));
        // Only row 1 is deleted, so one row is left.
        assertEquals(1, run.data.getJSONArray(entity).size());
        for (String key : cleared.split(",")) {
            // The key is the failure message, naming which pooled key was not cleared.
            assertEquals("reloaded", PdsObjectPools.getInstance(key, () -> "reloaded"), key);
        }
        // A key that was not cleared still returns the value it was seeded with.
        assertEquals("loaded", PdsObjectPools.getInstance(kept, () -> "reloaded"));
    }
}
