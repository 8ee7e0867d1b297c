// Stand-in for the platform's kd.bos.service.ServiceFactory: platform services (log, schedule, permission) as in-process singletons.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDException;
import kd.bos.log.api.ILogService;

public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    /** The service of the given type; interfaces the stand-in knows (ILogService) get its implementation, classes are created once. */
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class type) {
        Class<?> key = type;
        return (T) SERVICES.computeIfAbsent(key, ServiceFactory::create);
    }

    private static Object create(Class<?> type) {
        if (type == ILogService.class) {
            return new ILogService() { };
        }
        if (type.isInterface() || java.lang.reflect.Modifier.isAbstract(type.getModifiers())) {
            throw new KDException("no stand-in service for " + type.getName());
        }
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDException("cannot create the service " + type.getName() + ": " + e, e);
        }
    }
}
