// Stand-in for the platform class kd.bos.entity.EntityMetadataCache (skeleton; members as the code uses them).
package kd.bos.entity;

public class EntityMetadataCache {
    public static kd.bos.entity.MainEntityType getDataEntityType(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public static Object getSubDataEntityType(String p0, java.util.List<String> p1) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
}
