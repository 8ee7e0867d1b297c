// Stand-in for the platform class kd.bos.form.operate.MutexHelper (skeleton; members as the code uses them).
package kd.bos.form.operate;

public class MutexHelper {
    public static void release(String p0, String p1, String p2) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public static boolean require(String p0, int p1, String p2, boolean p3, StringBuilder p4) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
