// Stand-in for the platform class kd.bos.algo.DataSet (skeleton; members as the code uses them).
package kd.bos.algo;

public interface DataSet extends Iterable<kd.bos.algo.Row>, java.util.Iterator<kd.bos.algo.Row>, AutoCloseable {
    default kd.bos.algo.DataSet addField(String p0, String p1) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    default void close() {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    default kd.bos.algo.DataSet copy() {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    default int count(String p0, boolean p1) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    default kd.bos.algo.DataSet distinct() {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    default kd.bos.algo.DataSet executeSql(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    default kd.bos.algo.DataSet filter(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    default kd.bos.algo.RowMeta getRowMeta() {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    default kd.bos.algo.GroupbyDataSet groupBy() {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    default kd.bos.algo.GroupbyDataSet groupBy(String[] p0) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    default boolean hasNext() {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    default kd.bos.algo.JoinDataSet join(kd.bos.algo.DataSet p0) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    default kd.bos.algo.JoinDataSet join(kd.bos.algo.DataSet p0, kd.bos.algo.JoinType p1) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    default kd.bos.algo.JoinDataSet leftJoin(kd.bos.algo.DataSet p0) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    default kd.bos.algo.JoinDataSet leftJoin(kd.bos.algo.DataSet p0, kd.bos.algo.JoinHint p1) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    default kd.bos.algo.Row next() {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    default kd.bos.algo.DataSet orderBy(String[] p0) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    default kd.bos.algo.DataSet select(Object p0) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    default kd.bos.algo.DataSet union(kd.bos.algo.DataSet p0) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    default boolean isEmpty() {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
}
