// Stand-in for the platform class kd.bos.orm.ORM (skeleton; members as the code uses them).
package kd.bos.orm;

public class ORM {
    public ORM() { }
    public static kd.bos.orm.ORM create() {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public kd.bos.algo.DataSet queryDataSet(String p0, String p1, String p2, kd.bos.orm.query.QFilter[] p3) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
}
