// Stand-in for the platform class kd.bos.algo.Algo (skeleton; members as the code uses them).
package kd.bos.algo;

public class Algo {
    public Algo() { }
    public static kd.bos.algo.Algo create(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public kd.bos.algo.DataSet createDataSet(java.util.Iterator<Object[]> p0, kd.bos.algo.RowMeta p1) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
}
