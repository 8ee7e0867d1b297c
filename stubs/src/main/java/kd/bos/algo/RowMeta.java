// Stand-in for the platform class kd.bos.algo.RowMeta (skeleton; members as the code uses them).
package kd.bos.algo;

public class RowMeta {
    public RowMeta() { }
    public RowMeta(kd.bos.algo.Field[] p0) { }
    public int getFieldCount() {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public int getFieldIndex(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public String[] getFieldNames() {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public kd.bos.algo.Field[] getFields() {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
}
