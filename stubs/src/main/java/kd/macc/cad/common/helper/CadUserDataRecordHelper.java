// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.helper.CadUserDataRecordHelper (wizard selections kept in cad_userdatarecord.condition).
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class CadUserDataRecordHelper {

    public static Map<String, Object> toMap(Long orgId, List<Long> costCenterIds, List<Long> manuOrgIds) {
        Map<String, Object> map = new HashMap<>();
        map.put("orgId", orgId);
        map.put("costCenterIds", costCenterIds);
        map.put("manuOrgId", manuOrgIds);
        return map;
    }

    public static String toJSONString(Map<String, Object> map) {
        return JSON.toJSONString(map);
    }

    /** Inverse of toJSONString: numbers come back as Long and number lists as List<Long>. */
    public static Map<String, Object> fromJSONString(String json) {
        Map<String, Object> map = new HashMap<>();
        if (json == null || json.trim().isEmpty()) {
            return map;
        }
        JSONObject object = JSON.parseObject(json);
        for (Map.Entry<String, Object> entry : object.entrySet()) {
            map.put(entry.getKey(), toLongs(entry.getValue()));
        }
        return map;
    }

    private static Object toLongs(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object item : (JSONArray) value) {
                list.add(toLongs(item));
            }
            return list;
        }
        return value;
    }
}
