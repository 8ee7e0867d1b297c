// Stand-in for the platform class kd.bos.db.tx.TXHandle (skeleton; members as the code uses them).
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    public TXHandle() { }
    public void close() {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public void markRollback() {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
}
