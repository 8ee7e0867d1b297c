// Stand-in for the platform class kd.bos.db.SqlParameter (skeleton; members as the code uses them).
package kd.bos.db;

public class SqlParameter {
    public SqlParameter() { }
    public SqlParameter(String p0, int p1, Object p2) { }
}
