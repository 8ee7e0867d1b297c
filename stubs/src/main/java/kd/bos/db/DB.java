// Stand-in for the platform class kd.bos.db.DB (skeleton; members as the code uses them).
package kd.bos.db;

public class DB {
    public static void execute(kd.bos.db.DBRoute p0, String p1, Object... p2) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public static void executeBatch(kd.bos.db.DBRoute p0, String p1, java.util.List<Object[]> p2) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
}
