// Stand-in for the platform's kd.bos.util.JSONUtils: reads JSON text into the given class (fastjson).
package kd.bos.util;

public class JSONUtils {
    public static Object cast(String json, Class type) throws java.io.IOException {
        return kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(json, type);
    }
}
