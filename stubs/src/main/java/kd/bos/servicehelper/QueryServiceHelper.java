// Stand-in for the platform class kd.bos.servicehelper.QueryServiceHelper (skeleton; members as the code uses them).
package kd.bos.servicehelper;

public class QueryServiceHelper {
    public static Boolean exists(String p0, Object p1) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public static kd.bos.dataentity.entity.DynamicObjectCollection query(String p0, String p1, Object p2) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public static kd.bos.dataentity.entity.DynamicObjectCollection query(String p0, String p1, kd.bos.orm.query.QFilter[] p2, Object p3) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public static kd.bos.dataentity.entity.DynamicObjectCollection query(String p0, String p1, kd.bos.orm.query.QFilter[] p2, Object p3, int p4) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public static kd.bos.algo.DataSet queryDataSet(String p0, String p1, String p2, kd.bos.orm.query.QFilter[] p3, Object p4) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public static kd.bos.algo.DataSet queryDataSet(String p0, String p1, String p2, kd.bos.orm.query.QFilter[] p3, Object p4, int p5) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public static kd.bos.dataentity.entity.DynamicObject queryOne(String p0, String p1, Object p2) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public static java.util.List<Object> queryPrimaryKeys(String p0, kd.bos.orm.query.QFilter[] p1, Object p2, int p3) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
}
