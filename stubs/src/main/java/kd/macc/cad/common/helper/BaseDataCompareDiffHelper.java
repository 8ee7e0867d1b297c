// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.helper.BaseDataCompareDiffHelper (comparison of a bill with its un-audit snapshot).
package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDataCompareDiffHelper {

    /** For each bill id, the most recent snapshot (same entity, sourceid = bill id) an earlier un-audit cloned; bills without one are absent. */
    public static Map<Long, DynamicObject> getRecentDataByUnAudit(Set<Long> billIds, String entityNumber, String selectFields) {
        Map<Long, DynamicObject> result = new HashMap<>();
        if (billIds == null || billIds.isEmpty()) {
            return result;
        }
        DynamicObject[] snapshots = BusinessDataServiceHelper.load(entityNumber, "id,sourceid," + selectFields,
                new QFilter[]{new QFilter("sourceid", "in", billIds)}, "id desc");
        for (DynamicObject snapshot : snapshots) {
            Long sourceId = snapshot.getLong("sourceid");
            if (sourceId != null && sourceId != 0L && !result.containsKey(sourceId)) {
                result.put(sourceId, snapshot);
            }
        }
        return result;
    }

    /**
     * Null when the two cannot be compared (missing, or different head values); otherwise the keys of the entry
     * rows found on only one side ("allocentry" rows, base-data ids joined with "@"), empty when nothing changed.
     */
    public static Set<String> recentDataDiffResult(DynamicObject snapshot, DynamicObject bill, String[] headFields, String[] entryFields) {
        if (snapshot == null || bill == null) {
            return null;
        }
        for (String field : headFields) {
            if (!Objects.equals(idText(snapshot.get(field)), idText(bill.get(field)))) {
                return null;
            }
        }
        Set<String> before = entryKeys(snapshot, entryFields);
        Set<String> after = entryKeys(bill, entryFields);
        Set<String> diff = new HashSet<>();
        for (String key : before) {
            if (!after.contains(key)) {
                diff.add(key);
            }
        }
        for (String key : after) {
            if (!before.contains(key)) {
                diff.add(key);
            }
        }
        return diff;
    }

    /** The id of one key part as a value for a base-data field; null for an empty part. */
    public static Object getDynamicObjectIdValue(String idText) {
        if (idText == null || idText.trim().isEmpty() || "null".equals(idText) || "0".equals(idText)) {
            return null;
        }
        return Long.valueOf(idText.trim());
    }

    private static Set<String> entryKeys(DynamicObject data, String[] entryFields) {
        Set<String> keys = new HashSet<>();
        for (DynamicObject row : data.getDynamicObjectCollection("allocentry")) {
            StringBuilder key = new StringBuilder();
            for (int i = 0; i < entryFields.length; i++) {
                if (i > 0) {
                    key.append('@');
                }
                key.append(idText(row.get(entryFields[i])));
            }
            keys.add(key.toString());
        }
        return keys;
    }

    private static String idText(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? "0" : String.valueOf(value);
    }
}
