// Stand-in for the platform class kd.bos.util.JSONUtils (skeleton; members as the code uses them).
package kd.bos.util;

public class JSONUtils {
    public static Object cast(String p0, Class p1) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
