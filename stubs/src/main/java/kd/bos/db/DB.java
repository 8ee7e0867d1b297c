// Stand-in for the platform's kd.bos.db.DB: runs the code's own SQL on the embedded H2 database.
package kd.bos.db;

public class DB {
    public static void execute(kd.bos.db.DBRoute route, String sql, Object... params) {
        kd.bos.stub.Db.execute(sql, params);
    }

    public static void executeBatch(kd.bos.db.DBRoute route, String sql, java.util.List<Object[]> paramRows) {
        kd.bos.stub.Db.executeBatch(sql, paramRows);
    }
}
