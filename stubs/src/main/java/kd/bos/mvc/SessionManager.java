// Stand-in for the platform class kd.bos.mvc.SessionManager: the one signed-in user has one session.
package kd.bos.mvc;

public class SessionManager {
    private static final Session CURRENT = new Session();

    public static kd.bos.mvc.Session getCurrent() {
        return CURRENT;
    }
}
