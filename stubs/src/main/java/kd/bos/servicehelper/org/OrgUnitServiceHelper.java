// Stand-in for the platform class kd.bos.servicehelper.org.OrgUnitServiceHelper (skeleton; members as the code uses them).
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {
    public static Boolean checkOrgFunction(Object p0, String p1) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public static java.util.List<Long> filterOrgDuty(java.util.List<Long> p0, String p1) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public static java.util.List<Long> getAllOrg(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public static java.util.List<Long> getAllToOrg(String p0, String p1, Object p2, boolean p3) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public static java.util.Map<String, Object> getCompanyByOrg(Long p0, boolean p1, boolean p2) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public static java.util.List<Long> getFromOrgs(String p0, Long p1, String p2) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
