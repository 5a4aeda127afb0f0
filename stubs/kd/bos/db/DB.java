package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * Stand-in for the host platform's raw SQL access: the statements go to an embedded H2 database
 * in memory (one for every route, kept while the process runs). It also notes the tables that
 * the statements name, for the host's upgrade run to show.
 */
public final class DB {

    private static final String URL = "jdbc:h2:mem:scm;DB_CLOSE_DELAY=-1";
    private static final Pattern TABLE = Pattern.compile("(?i)\\b(?:from|join|update)\\s+(\\w+)");
    private static final Set<String> TABLES = new LinkedHashSet<>();

    private DB() {
    }

    /** A connection to the database (the host's own setup uses it). */
    public static Connection connect() throws SQLException {
        return DriverManager.getConnection(URL);
    }

    /** The tables that the statements named since the last call, in the order first named. */
    public static Set<String> takeTables() {
        Set<String> tables = new LinkedHashSet<>(TABLES);
        TABLES.clear();
        return tables;
    }

    /** Runs a query; its rows are read at once, each field under its name in lower case. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Connection connection = connect(); PreparedStatement statement = prepare(connection, sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                statement.setObject(i + 1, value(params[i]));
            }
            try (ResultSet result = statement.executeQuery()) {
                ResultSetMetaData meta = result.getMetaData();
                while (result.next()) {
                    Map<String, Object> row = new HashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        row.put(meta.getColumnLabel(i).toLowerCase(), result.getObject(i));
                    }
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return new DataSet() {
            public Iterator<Row> iterator() {
                return rows.stream().map(DB::row).iterator();
            }

            public void close() {
                rows.clear();
            }
        };
    }

    /** Runs a statement once for each set of parameters, in one transaction. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (Connection connection = connect(); PreparedStatement statement = prepare(connection, sql)) {
            connection.setAutoCommit(false);
            for (Object[] values : params) {
                for (int i = 0; i < values.length; i++) {
                    statement.setObject(i + 1, value(values[i]));
                }
                statement.addBatch();
            }
            int[] counts = statement.executeBatch();
            connection.commit();
            return counts;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql) throws SQLException {
        Matcher matcher = TABLE.matcher(sql);
        while (matcher.find()) {
            TABLES.add(matcher.group(1).toLowerCase());
        }
        return connection.prepareStatement(sql);
    }

    private static Object value(Object value) {
        return value instanceof java.util.Date && !(value instanceof Timestamp)
                ? new Timestamp(((java.util.Date) value).getTime()) : value;
    }

    private static Row row(Map<String, Object> fields) {
        return new Row() {
            public Object get(String field) {
                return fields.get(field.toLowerCase());
            }

            public Long getLong(String field) {
                Object value = get(field);
                return value == null ? null : ((Number) value).longValue();
            }

            public String getString(String field) {
                Object value = get(field);
                return value == null ? null : value.toString();
            }

            public BigDecimal getBigDecimal(String field) {
                Object value = get(field);
                return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
            }
        };
    }
}
