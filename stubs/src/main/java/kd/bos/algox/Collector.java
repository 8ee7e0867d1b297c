// Stand-in for the platform class kd.bos.algox.Collector (skeleton; members as the code uses them).
package kd.bos.algox;

public class Collector {
    public Collector() { }
    public void collect(kd.bos.algox.RowX p0) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
}
