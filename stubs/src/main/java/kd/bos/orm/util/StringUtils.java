// Stand-in for the platform class kd.bos.orm.util.StringUtils (skeleton; members as the code uses them).
package kd.bos.orm.util;

public class StringUtils {
    public static boolean isEmpty(Object p0) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
}
