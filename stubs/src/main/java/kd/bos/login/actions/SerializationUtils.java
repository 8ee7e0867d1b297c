// Stand-in for the platform's kd.bos.login.actions.SerializationUtils: JSON text of an object, as kd.bos.dataentity.serialization.SerializationUtils writes it.
package kd.bos.login.actions;

public class SerializationUtils {
    public static String toJsonString(Object value) {
        return kd.bos.dataentity.serialization.SerializationUtils.toJsonString(value);
    }
}
