// Stand-in for the platform class kd.bos.servicehelper.DBServiceHelper (skeleton; members as the code uses them).
package kd.bos.servicehelper;

public class DBServiceHelper {
    public static Long genGlobalLongId() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public static long[] genLongIds(String p0, int p1) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
