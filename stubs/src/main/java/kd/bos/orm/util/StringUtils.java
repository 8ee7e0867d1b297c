// Stand-in for the platform's kd.bos.orm.util.StringUtils: emptiness of a value (null or empty text).
package kd.bos.orm.util;

public class StringUtils {
    public static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }
}
