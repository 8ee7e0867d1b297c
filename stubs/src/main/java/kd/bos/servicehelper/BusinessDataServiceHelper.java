// Stand-in for the platform class kd.bos.servicehelper.BusinessDataServiceHelper (skeleton; members as the code uses them).
package kd.bos.servicehelper;

public class BusinessDataServiceHelper {
    public static kd.bos.dataentity.entity.DynamicObject[] load(Object[] p0, Object p1) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public static kd.bos.dataentity.entity.DynamicObject[] load(String p0, String p1, kd.bos.orm.query.QFilter[] p2) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public static kd.bos.dataentity.entity.DynamicObject[] load(String p0, String p1, kd.bos.orm.query.QFilter[] p2, String p3) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public static java.util.Map<Object, kd.bos.dataentity.entity.DynamicObject> loadFromCache(Object p0, Object p1) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public static java.util.Map<Object, kd.bos.dataentity.entity.DynamicObject> loadFromCache(String p0, String p1, kd.bos.orm.query.QFilter[] p2) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public static kd.bos.dataentity.entity.DynamicObject loadSingle(Object p0, String p1) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public static kd.bos.dataentity.entity.DynamicObject loadSingle(Object p0, String p1, Object p2) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public static kd.bos.dataentity.entity.DynamicObject loadSingleFromCache(Object p0, String p1) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public static kd.bos.dataentity.entity.DynamicObject loadSingleFromCache(Object p0, String p1, Object p2) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public static kd.bos.dataentity.entity.DynamicObject newDynamicObject(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public static kd.bos.dataentity.entity.DynamicObject loadSingle(Object p0, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType p1) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
}
