// Stand-in for the platform class kd.bos.servicehelper.parameter.SystemParamServiceHelper (skeleton; members as the code uses them).
package kd.bos.servicehelper.parameter;

public class SystemParamServiceHelper {
    public static Object getAppParameter(String p0, String p1, long p2, long p3, String p4) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
