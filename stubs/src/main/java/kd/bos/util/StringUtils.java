// Stand-in for the platform class kd.bos.util.StringUtils (skeleton; members as the code uses them).
package kd.bos.util;

public class StringUtils {
    public static boolean isBlank(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public static boolean isEmpty(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public static boolean isNotEmpty(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
