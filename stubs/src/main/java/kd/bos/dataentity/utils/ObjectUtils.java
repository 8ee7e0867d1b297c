// Stand-in for the platform class kd.bos.dataentity.utils.ObjectUtils (skeleton; members as the code uses them).
package kd.bos.dataentity.utils;

public class ObjectUtils {
    public static boolean isEmpty(Object p0) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
}
