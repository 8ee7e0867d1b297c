// Stand-in for the platform class kd.bos.logging.LogFactory (skeleton; members as the code uses them).
package kd.bos.logging;

public class LogFactory {
    public static kd.bos.logging.Log getLog(Class p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
