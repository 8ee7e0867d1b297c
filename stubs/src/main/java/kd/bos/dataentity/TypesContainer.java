// Stand-in for the platform's kd.bos.dataentity.TypesContainer: one instance per class name, created reflectively on first use and kept in process.
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDException;

public class TypesContainer {
    private static final Map<String, Object> SINGLETONS = new ConcurrentHashMap<>();

    public static Object getOrRegisterSingletonInstance(String className) {
        Object instance = SINGLETONS.get(className);
        if (instance != null) {
            return instance;
        }
        synchronized (SINGLETONS) {
            instance = SINGLETONS.get(className);
            if (instance == null) {
                instance = create(className);
                SINGLETONS.put(className, instance);
            }
            return instance;
        }
    }

    private static Object create(String className) {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class<?> type = Class.forName(className, true, loader != null ? loader : TypesContainer.class.getClassLoader());
            java.lang.reflect.Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new KDException("cannot create an instance of " + className + ": " + e, e);
        }
    }
}
