/*
 * Checks how DataStore and the service helpers built on it treat filters, queries, saves and
 * deletes, using a small data set that load() puts in before every test. Filters and field lists
 * are dotted paths that go down into entry rows and across references written as objects with
 * _entity and id. The last test loads its own set over the shared one.
 */
package kd.bos.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The filter and query rules of the host's stand-in store that the plug-ins rest on. */
class DataStoreTest {

    @BeforeEach
    void load() {
        // Bill 10 has a qty of 3 and two entry rows pointing at suppliers 1 and 2. Bill 20 has no
        // entry rows and no qty, and the later checks depend on that.
        DataStore.loadJson(("{'bd_supplier':[{'id':1,'number':'S1'},{'id':2,'number':'S2'}],"
                + "'src_bill':[{'id':10,'billstatus':'A','qty':3,'entryentity':[{'id':11,'supplier':{'_entity':'bd_supplier','id':1}},"
                + "{'id':12,'supplier':{'_entity':'bd_supplier','id':2}}]},"
                + "{'id':20,'billstatus':'C','entryentity':[]}]}").replace('\'', '"'));
    }

    @Test
    void filtersFollowEntriesAndReferences() {
        // Bill 10 matches through its second entry row, whose supplier 2 has number S2.
        assertTrue(QueryServiceHelper.exists("src_bill", new QFilter("entryentity.supplier.number", "=", "S2").toArray()));
        // No entry row points at supplier 3, so no bill matches.
        assertFalse(QueryServiceHelper.exists("src_bill", new QFilter("entryentity.supplier.id", "in", new Long[] {3L}).toArray()));
        // An unset number is 0 to the filter, as in the host's database.
        assertEquals(20L, QueryServiceHelper.queryOne("src_bill", "id", new QFilter("qty", "=", 0).toArray()).getLong("id"));
        // and/or are taken from left to right.
        QFilter filter = new QFilter("billstatus", "=", "B").and("id", "=", 10).or("billstatus", "like", "C%");
        // (billstatus = B and id = 10) holds for neither bill. The or then adds billstatus like
        // C%, which only bill 20 meets, so one row comes back.
        assertEquals(1, QueryServiceHelper.query("src_bill", "id", filter.toArray()).size());
    }

    @Test
    void queryGivesARowPerEntryRowUnderTheAskedNames() {
        // Bill 10's S1 row is dropped and its S2 row kept. Bill 20 has no entry rows at all and
        // still yields a row. Sorting by id desc puts 20 first, then 10 with sup 2.
        DynamicObjectCollection rows = QueryServiceHelper.query("src_bill", "id, entryentity.supplier.id as sup",
                new QFilter("entryentity.supplier.number", "!=", "S1").toArray(), "id desc");
        assertEquals(2, rows.size());
        assertEquals(20L, rows.get(0).getLong("id"));
        assertEquals(2L, rows.get(1).getLong("sup"));
    }

    @Test
    void savedAndDeletedRowsAreWhatLaterReadsSee() {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(10L, "src_bill");
        bill.set("billstatus", "B");
        // Setting a field on a loaded object changes nothing stored until the object is saved.
        assertEquals("A", BusinessDataServiceHelper.loadSingle(10L, "src_bill").getString("billstatus"));
        DynamicObject added = BusinessDataServiceHelper.newDynamicObject("src_bill");
        added.getDynamicObjectCollection("entryentity").addNew();
        SaveServiceHelper.save(new DynamicObject[] {bill, added});
        assertEquals("B", BusinessDataServiceHelper.loadSingle(10L, "src_bill").getString("billstatus"));
        // Saving gives the new bill and its new entry row ids above 20, the largest id loaded.
        assertTrue(added.getLong("id") > 20 && added.getDynamicObjectCollection("entryentity").get(0).getLong("id") > 20);
        // Bill 10 is now B and bill 20 is C. The added bill has no status and is not matched, so
        // the count is 2.
        assertEquals(2, DeleteServiceHelper.delete("src_bill", new QFilter("billstatus", "in", new String[] {"B", "C"}).toArray()));
    }

    @Test
    void aPathThroughAnEntryOfAnEntryReachesTheNestedRowsOfEveryRow() {
        DataStore.loadJson(("{'src_bill':[{'id':1,'entryentity':[{'id':2},"
                + "{'id':3,'sub':[{'id':4,'rate':5},{'id':5,'rate':6}]}]}]}").replace('\'', '"'));
        DynamicObjectCollection rows = QueryServiceHelper.query("src_bill", "entryentity.sub.rate", null);
        // Entry row 2 has no sub rows but still gives one row; entry row 3 gives one row per sub
        // row, so there are 3. Without an alias the column keeps its full path, and the last row
        // holds rate 6.
        assertEquals(3, rows.size());
        assertEquals(6, rows.get(2).getInt("entryentity.sub.rate"));
    }
}
