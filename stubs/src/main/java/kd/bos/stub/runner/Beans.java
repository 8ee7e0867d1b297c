// Stand-in host helper: reads and writes the private state of the platform stand-in's event and control objects, and calls plug-in methods by name.
package kd.bos.stub.runner;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class Beans {
    private Beans() {
    }

    /** Sets a private field declared on the object's class or a superclass. */
    public static <T> T set(T obj, String field, Object value) {
        try {
            Field f = field(obj.getClass(), field);
            f.set(obj, value);
            return obj;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object obj, String field) {
        try {
            return (T) field(obj.getClass(), field).get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> c, String name) {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalStateException("No field " + name + " in " + c.getName());
    }

    /** The method of that name taking arguments like args (public, protected or private, inherited too), or null. */
    public static Method method(Class<?> c, String name, Object... args) {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(name) && fits(m.getParameterTypes(), args)) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        for (Class<?> i : c.getInterfaces()) {
            Method m = method(i, name, args);
            if (m != null) {
                return m;
            }
        }
        return null;
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !box(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> t) {
        if (!t.isPrimitive()) {
            return t;
        }
        if (t == int.class) {
            return Integer.class;
        }
        if (t == long.class) {
            return Long.class;
        }
        if (t == boolean.class) {
            return Boolean.class;
        }
        return Object.class;
    }

    /** Calls the method if the object has it; returns its result, or null when it has none. Exceptions of the method pass through. */
    public static Object call(Object obj, String name, Object... args) {
        Method m = method(obj.getClass(), name, args);
        if (m == null) {
            return null;
        }
        try {
            return m.invoke(obj, args);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            if (t instanceof Error) {
                throw (Error) t;
            }
            throw new IllegalStateException(t);
        }
    }

    public static boolean has(Object obj, String name, Object... args) {
        return method(obj.getClass(), name, args) != null;
    }
}
