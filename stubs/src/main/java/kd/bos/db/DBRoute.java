// Stand-in for the platform class kd.bos.db.DBRoute (skeleton; members as the code uses them).
package kd.bos.db;

public class DBRoute {
    public DBRoute() { }
    public DBRoute(String p0) { }
    public static kd.bos.db.DBRoute of(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
}
