// Stand-in for the platform's kd.bos.dataentity.serialization.SerializationUtils: JSON via fastjson; whole numbers read back untyped are Long and beans keep their nested beans.
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONReader;
import com.alibaba.fastjson2.JSONWriter;

public class SerializationUtils {
    /** Whole numbers read into Object, List or Map positions become Long (ids); decimals become BigDecimal. */
    static final JSONReader.Feature[] READ = {
            JSONReader.Feature.UseLongForInts,
            JSONReader.Feature.UseBigDecimalForDoubles,
            JSONReader.Feature.UseBigDecimalForFloats,
            JSONReader.Feature.SupportSmartMatch
    };
    static final JSONWriter.Feature[] WRITE = {
            JSONWriter.Feature.WriteBigDecimalAsPlain,
            JSONWriter.Feature.WriteNonStringKeyAsString
    };

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class type) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return (T) JSON.parseObject(json, (Class<Object>) type, READ);
    }

    @SuppressWarnings("unchecked")
    public static java.util.List fromJsonStringToList(String json, Class type) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        List<?> list = JSON.parseArray(json, (Class<Object>) type, READ);
        return list;
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value, WRITE);
    }
}
