// Stand-in for the platform class kd.bos.mvc.Session (skeleton; members as the code uses them).
package kd.bos.mvc;

public class Session {
    public Session() { }
    public String get(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void remove(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
