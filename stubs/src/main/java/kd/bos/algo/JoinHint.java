// Stand-in for the platform class kd.bos.algo.JoinHint (skeleton; members as the code uses them).
package kd.bos.algo;

public class JoinHint {
    public JoinHint() { }
    public void setNullAsZero(boolean p0) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
}
