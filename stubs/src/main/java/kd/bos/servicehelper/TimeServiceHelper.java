// Stand-in for the platform class kd.bos.servicehelper.TimeServiceHelper (skeleton; members as the code uses them).
package kd.bos.servicehelper;

public class TimeServiceHelper {
    public static java.util.Date now() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
