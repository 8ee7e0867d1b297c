// Stand-in for the platform class kd.bos.algo.Field (skeleton; members as the code uses them).
package kd.bos.algo;

public class Field {
    public Field() { }
    public Field(String p0, kd.bos.algo.DataType p1) { }
    public String getName() {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
}
