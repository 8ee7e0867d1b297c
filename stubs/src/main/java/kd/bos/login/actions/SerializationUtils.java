// Stand-in for the platform class kd.bos.login.actions.SerializationUtils (skeleton; members as the code uses them).
package kd.bos.login.actions;

public class SerializationUtils {
    public static String toJsonString(Object p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
