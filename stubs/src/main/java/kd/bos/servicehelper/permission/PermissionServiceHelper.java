// Stand-in for the platform class kd.bos.servicehelper.permission.PermissionServiceHelper (skeleton; members as the code uses them).
package kd.bos.servicehelper.permission;

public class PermissionServiceHelper {
    public static int checkPermission(Long p0, long p1, String p2, String p3, String p4) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public static int checkPermission(Long p0, Long p1, String p2, String p3, String p4, String p5) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public static kd.bos.permission.api.HasPermOrgResult getAllPermOrgs(Long p0, String p1, String p2, String p3) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public static kd.bos.permission.api.HasPermOrgResult getUserHasPermOrgs(Object p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public static boolean hasNewPermission(Long p0, String p1, String p2) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public static boolean hasSpecificPerm(Object p0, String p1, String p2, String p3) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
