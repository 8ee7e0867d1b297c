// Stand-in for the platform class kd.bos.dataentity.utils.StringUtils (skeleton; members as the code uses them).
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isBlank(Object p0) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public static boolean isEmpty(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public static boolean isNotBlank(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public static boolean isNotEmpty(Object p0) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
