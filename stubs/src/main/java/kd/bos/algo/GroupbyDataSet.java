// Stand-in for the platform class kd.bos.algo.GroupbyDataSet (skeleton; members as the code uses them).
package kd.bos.algo;

public class GroupbyDataSet {
    public GroupbyDataSet() { }
    public kd.bos.algo.DataSet finish() {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public kd.bos.algo.GroupbyDataSet max(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public kd.bos.algo.GroupbyDataSet max(String p0, String p1) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public kd.bos.algo.GroupbyDataSet min(String p0, String p1) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public kd.bos.algo.GroupbyDataSet minP(String p0, String p1) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public kd.bos.algo.GroupbyDataSet sum(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
}
