// Stand-in for the platform class kd.bos.mvc.Session: the signed-in user's session, a store of strings kept in process.
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Session {
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public Session() { }

    public String get(String p0) {
        return values.get(p0);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void remove(String p0) {
        values.remove(p0);
    }

    /** Forgets every value (a new sign-in). */
    public void clear() {
        values.clear();
    }
}
