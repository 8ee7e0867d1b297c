// Stand-in for the platform class kd.bos.algox.MapFunction (skeleton; members as the code uses them).
package kd.bos.algox;

public class MapFunction {
    public MapFunction() { }
    public kd.bos.algo.RowMeta getResultRowMeta() {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public kd.bos.algox.RowX map(kd.bos.algox.RowX p0) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
}
