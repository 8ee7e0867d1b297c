// Stand-in for the platform class kd.bos.dataentity.serialization.SerializationUtils (skeleton; members as the code uses them).
package kd.bos.dataentity.serialization;

public class SerializationUtils {
    public static <T> T fromJsonString(String p0, Class p1) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public static java.util.List fromJsonStringToList(String p0, Class p1) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public static String toJsonString(Object p0) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
}
