// Stand-in for the platform class kd.bos.servicehelper.org.OrgServiceHelper (skeleton; members as the code uses them).
package kd.bos.servicehelper.org;

public class OrgServiceHelper {
    public static java.util.List<Long> getAllToOrg(String p0, String p1, Long p2, long p3) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
