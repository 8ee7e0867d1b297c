// Stand-in for the platform's kd.bos.servicehelper.DispatchServiceHelper: calls to other applications' services go to replacement objects registered in process under "cloud/app/service".
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        // Loading this class registers the stub's replacement services, so register calls made
        // later overwrite them.
        kd.bos.stub.apps.AppServices.registerAll();
    }

    /** Registers the object whose public methods answer the calls to cloudId/appId/serviceName (replacing an earlier one). */
    public static void register(String cloudId, String appId, String serviceName, Object service) {
        SERVICES.put(key(cloudId, appId, serviceName), service);
    }

    /** Calls the public method of the registered replacement with that name and matching arguments. */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        String key = key(cloudId, appId, serviceName);
        Object service = SERVICES.get(key);
        if (service == null) {
            throw new KDBizException(ResManager.loadKDString("服务%1$s未注册，无法调用方法%2$s。", "DispatchServiceHelper_0",
                    "bos-stubs", key, methodName));
        }
        Object[] actual = args == null ? new Object[0] : args;
        // The first public method in getMethods order is taken if it has that name, the same
        // argument count and parameters that accept each argument; a null argument fits any
        // non-primitive parameter.
        Method method = find(service.getClass(), methodName, actual);
        if (method == null) {
            throw new KDBizException(ResManager.loadKDString("服务%1$s没有可用这些参数调用的方法%2$s。", "DispatchServiceHelper_1",
                    "bos-stubs", key, methodName));
        }
        try {
            method.setAccessible(true);
            return method.invoke(service, actual);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new KDBizException(String.valueOf(cause));
        } catch (IllegalAccessException e) {
            throw new KDBizException(key + "." + methodName + ": " + e.getMessage());
        }
    }

    private static String key(String cloudId, String appId, String serviceName) {
        return cloudId + "/" + appId + "/" + serviceName;
    }

    private static Method find(Class<?> type, String name, Object[] args) {
        for (Method m : type.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) {
                continue;
            }
            Class<?>[] params = m.getParameterTypes();
            boolean fits = true;
            for (int i = 0; i < params.length && fits; i++) {
                fits = args[i] == null ? !params[i].isPrimitive() : wrap(params[i]).isInstance(args[i]);
            }
            if (fits) {
                return m;
            }
        }
        return null;
    }

    private static Class<?> wrap(Class<?> c) {
        if (!c.isPrimitive()) {
            return c;
        }
        if (c == long.class) return Long.class;
        if (c == int.class) return Integer.class;
        if (c == boolean.class) return Boolean.class;
        if (c == double.class) return Double.class;
        if (c == float.class) return Float.class;
        if (c == short.class) return Short.class;
        if (c == byte.class) return Byte.class;
        return Character.class;
    }
}
