// Stand-in for the platform class kd.bos.context.RequestContext (skeleton; members as the code uses them).
package kd.bos.context;

public class RequestContext {
    public RequestContext() { }
    public static kd.bos.context.RequestContext get() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public String getAccountId() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public Long getCurrUserId() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public static kd.bos.context.RequestContext getOrCreate() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public Long getOrgId() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public String getUserId() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
