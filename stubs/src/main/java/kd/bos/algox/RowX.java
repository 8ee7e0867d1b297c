// Stand-in for the platform class kd.bos.algox.RowX (skeleton; members as the code uses them).
package kd.bos.algox;

public class RowX {
    public RowX() { }
    public RowX(int p0) { }
    public java.math.BigDecimal getBigDecimal(int p0) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public Long getLong(int p0) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public void set(int p0, Object p1) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
}
