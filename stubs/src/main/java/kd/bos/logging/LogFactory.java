// Stand-in for the platform's kd.bos.logging.LogFactory: hands out stderr loggers named after the class.
package kd.bos.logging;

public class LogFactory {
    public static kd.bos.logging.Log getLog(Class type) {
        return new Log(type == null ? "" : type.getSimpleName());
    }
}
