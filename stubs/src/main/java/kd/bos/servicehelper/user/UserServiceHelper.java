// Stand-in for the platform class kd.bos.servicehelper.user.UserServiceHelper (skeleton; members as the code uses them).
package kd.bos.servicehelper.user;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public static java.util.List<Long> getUserDepartment(long p0, boolean p1) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
