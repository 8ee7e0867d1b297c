// Stand-in for the platform class kd.bos.algo.JoinDataSet (skeleton; members as the code uses them).
package kd.bos.algo;

public class JoinDataSet {
    public JoinDataSet() { }
    public kd.bos.algo.DataSet finish() {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public kd.bos.algo.JoinDataSet on(String p0, String p1) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public kd.bos.algo.JoinDataSet select(String[] p0) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public kd.bos.algo.JoinDataSet select(String[] p0, String[] p1) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
}
