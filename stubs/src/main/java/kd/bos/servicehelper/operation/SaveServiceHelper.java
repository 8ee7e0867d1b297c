// Stand-in for the platform class kd.bos.servicehelper.operation.SaveServiceHelper (skeleton; members as the code uses them).
package kd.bos.servicehelper.operation;

public class SaveServiceHelper {
    public static Object[] save(kd.bos.dataentity.entity.DynamicObject[] p0) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public static Object[] save(kd.bos.dataentity.metadata.IDataEntityType p0, kd.bos.dataentity.entity.DynamicObject[] p1) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public static void update(Object p0) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
}
