// Stand-in for the platform class kd.bos.permission.api.PermissionService (skeleton; members as the code uses them).
package kd.bos.permission.api;

public class PermissionService {
    public PermissionService() { }
    public kd.bos.orm.query.QFilter getDataRuleWithoutDim(Long p0, String p1, String p2, String p3, java.util.List<Long> p4) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
