// Stand-in for the platform class kd.bos.login.utils.DateUtils (skeleton; members as the code uses them).
package kd.bos.login.utils;

public class DateUtils {
    public static String formatDate(java.util.Date p0, Object[] p1) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
