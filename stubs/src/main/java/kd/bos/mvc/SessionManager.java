// Stand-in for the platform class kd.bos.mvc.SessionManager (skeleton; members as the code uses them).
package kd.bos.mvc;

public class SessionManager {
    public static kd.bos.mvc.Session getCurrent() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
