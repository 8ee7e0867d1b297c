// Stand-in for the platform class kd.bos.dataentity.utils.OrmUtils (skeleton; members as the code uses them).
package kd.bos.dataentity.utils;

public class OrmUtils {
    public static Object clone(kd.bos.dataentity.entity.DynamicObject p0, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType p1, boolean p2, boolean p3) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public static kd.bos.dataentity.metadata.IDataEntityType getDataEntityType(Class p0) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
}
