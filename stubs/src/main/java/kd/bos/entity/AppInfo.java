// Stand-in for the platform class kd.bos.entity.AppInfo (skeleton; members as the code uses them).
package kd.bos.entity;

public class AppInfo {
    public AppInfo() { }
    public String getId() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
