package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.store.DataStore;

/**
 * Stand-in for the host platform's query service over the in-memory data store: selected fields
 * come back under the names asked for ("supplier.id"), one row per entry row where a selected
 * field runs through an entry.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return DataStore.query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return DataStore.query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        return DataStore.query(entityName, selectFields, filters, orderBys, top);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = DataStore.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        // The algoKey argument is ignored here, and the whole result is read before the data set
        // is built, whereas the platform's DataSet reads its rows from the database as it is
        // iterated.
        DynamicObjectCollection rows = DataStore.query(entityName, selectFields, filters, orderBys, top);
        return new DataSet() {
            public Iterator<Row> iterator() {
                return rows.stream().map(row -> (Row) new Row() {
                    public Object get(String field) {
                        return row.get(field);
                    }

                    public Long getLong(String field) {
                        return row.get(field) == null ? null : row.getLong(field);
                    }

                    public String getString(String field) {
                        return row.getString(field);
                    }

                    public BigDecimal getBigDecimal(String field) {
                        return row.get(field) == null ? null : row.getBigDecimal(field);
                    }
                }).iterator();
            }

            public void close() {
                rows.clear();
            }
        };
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !DataStore.select(entityName, filters).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return DataStore.get(entityName, pk) != null;
    }
}
