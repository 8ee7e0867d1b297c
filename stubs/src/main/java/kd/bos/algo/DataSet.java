// Stand-in for the platform's kd.bos.algo.DataSet: rows with a RowMeta and the relational operations the code uses (computed in memory).
package kd.bos.algo;

public interface DataSet extends Iterable<kd.bos.algo.Row>, java.util.Iterator<kd.bos.algo.Row>, AutoCloseable {
    kd.bos.algo.DataSet addField(String expression, String alias);

    void close();

    kd.bos.algo.DataSet copy();

    int count(String field, boolean distinct);

    kd.bos.algo.DataSet distinct();

    kd.bos.algo.DataSet executeSql(String sql);

    kd.bos.algo.DataSet filter(String expression);

    kd.bos.algo.RowMeta getRowMeta();

    kd.bos.algo.GroupbyDataSet groupBy();

    kd.bos.algo.GroupbyDataSet groupBy(String[] fields);

    boolean hasNext();

    kd.bos.algo.JoinDataSet join(kd.bos.algo.DataSet other);

    kd.bos.algo.JoinDataSet join(kd.bos.algo.DataSet other, kd.bos.algo.JoinType type);

    kd.bos.algo.JoinDataSet leftJoin(kd.bos.algo.DataSet other);

    kd.bos.algo.JoinDataSet leftJoin(kd.bos.algo.DataSet other, kd.bos.algo.JoinHint hint);

    kd.bos.algo.Row next();

    kd.bos.algo.DataSet orderBy(String[] fields);

    /** A String (comma list) or String[] of expressions with optional aliases. */
    kd.bos.algo.DataSet select(Object fields);

    kd.bos.algo.DataSet union(kd.bos.algo.DataSet other);

    boolean isEmpty();
}
