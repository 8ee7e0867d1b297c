// Stand-in for the platform class kd.bos.servicehelper.DispatchServiceHelper (skeleton; members as the code uses them).
package kd.bos.servicehelper;

public class DispatchServiceHelper {
    public static Object invokeBizService(String p0, String p1, String p2, String p3, Object[] p4) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
