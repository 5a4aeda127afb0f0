package kd.bos.algo;

import java.math.BigDecimal;

/**
 * Stand-in for the host platform's row of a data set: fields by the names the query asked for.
 */
public interface Row {

    Object get(String field);

    Long getLong(String field);

    String getString(String field);

    BigDecimal getBigDecimal(String field);
}
