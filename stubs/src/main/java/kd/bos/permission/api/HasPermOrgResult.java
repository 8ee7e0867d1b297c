// Stand-in for the platform class kd.bos.permission.api.HasPermOrgResult (skeleton; members as the code uses them).
package kd.bos.permission.api;

public class HasPermOrgResult {
    public HasPermOrgResult() { }
    public java.util.List<Long> getHasPermOrgs() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public boolean hasAllOrgPerm() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
