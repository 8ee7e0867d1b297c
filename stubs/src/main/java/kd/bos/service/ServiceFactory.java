// Stand-in for the platform class kd.bos.service.ServiceFactory (skeleton; members as the code uses them).
package kd.bos.service;

public class ServiceFactory {
    public static <T> T getService(Class p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
