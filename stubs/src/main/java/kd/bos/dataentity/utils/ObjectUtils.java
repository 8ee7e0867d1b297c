// Stand-in for the platform's kd.bos.dataentity.utils.ObjectUtils: emptiness test of values.
package kd.bos.dataentity.utils;

public class ObjectUtils {
    /** null, an empty text, collection, map or array is empty. */
    public static boolean isEmpty(Object o) {
        if (o == null) {
            return true;
        }
        if (o instanceof CharSequence) {
            return ((CharSequence) o).length() == 0;
        }
        if (o instanceof java.util.Collection) {
            return ((java.util.Collection<?>) o).isEmpty();
        }
        if (o instanceof java.util.Map) {
            return ((java.util.Map<?, ?>) o).isEmpty();
        }
        if (o.getClass().isArray()) {
            return java.lang.reflect.Array.getLength(o) == 0;
        }
        return false;
    }
}
