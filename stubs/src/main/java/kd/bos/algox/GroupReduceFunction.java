// Stand-in for the platform class kd.bos.algox.GroupReduceFunction (skeleton; members as the code uses them).
package kd.bos.algox;

public class GroupReduceFunction {
    public GroupReduceFunction() { }
    public kd.bos.algo.RowMeta getResultRowMeta() {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public void reduce(Iterable<kd.bos.algox.RowX> p0, kd.bos.algox.Collector p1) {
    }
}
