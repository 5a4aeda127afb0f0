package kd.bos.algo;

/**
 * Stand-in for the host platform's data set: the rows of a query, read once, closed after use.
 */
public interface DataSet extends Iterable<Row>, AutoCloseable {

    @Override
    void close();
}
