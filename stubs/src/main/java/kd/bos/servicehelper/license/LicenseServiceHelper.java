// Stand-in for the platform class kd.bos.servicehelper.license.LicenseServiceHelper (skeleton; members as the code uses them).
package kd.bos.servicehelper.license;

public class LicenseServiceHelper {
    public static kd.bos.license.api.LicenseCheckResult checkUserInGroup(Long p0, long p1) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public static String getProductVersion() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
