// Stand-in for the platform's data import: builds records of an entity from JSON and saves them (the runner's "load" command).
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public final class DataLoader {
    private DataLoader() {
    }

    /**
     * Saves the records of a JSON array (or one JSON object) as records of entityId and returns their ids.
     * Keys are field names; entries are arrays of row objects; a reference is an id or {"number": ...} (or {"id": ...});
     * a multi-reference is an array of such references; dates are "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss".
     */
    public static List<Object> load(String entityId, String json) {
        MainEntityType t = Meta.type(entityId);
        Object parsed = JSON.parse(json);
        JSONArray arr = parsed instanceof JSONArray ? (JSONArray) parsed : new JSONArray(java.util.Collections.singletonList(parsed));
        List<DynamicObject> objs = new ArrayList<>();
        for (int i = 0; i < arr.size(); i++) {
            DynamicObject o = new DynamicObject(t);
            fill(o, t, arr.getJSONObject(i), entityId);
            objs.add(o);
        }
        Store.save(objs.toArray(new DynamicObject[0]));
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : objs) {
            ids.add(o.getPkValue());
        }
        return ids;
    }

    /** A new (unsaved) record of entityId built from one JSON object of the shape load takes. */
    public static DynamicObject create(String entityId, JSONObject js) {
        MainEntityType t = Meta.type(entityId);
        DynamicObject o = new DynamicObject(t);
        fill(o, t, js, entityId);
        return o;
    }

    private static void fill(DynamicObject o, DynamicObjectType t, JSONObject js, String entityId) {
        for (Map.Entry<String, Object> e : js.entrySet()) {
            String key = e.getKey();
            Object v = e.getValue();
            DynamicProperty p = (DynamicProperty) t.getProperty(key);
            if (p == null) {
                throw new IllegalArgumentException("Entity " + entityId + " (" + t.getName() + ") has no field '" + key + "'");
            }
            if (p instanceof EntryProp) {
                DynamicObjectCollection c = o.getDynamicObjectCollection(key);
                DynamicObjectType it = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                JSONArray rows = (JSONArray) JSON.toJSON(v);
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = c.addNew();
                    fill(row, it, rows.getJSONObject(i), entityId);
                }
            } else if (p instanceof MulBasedataProp) {
                DynamicObjectCollection c = o.getDynamicObjectCollection(key);
                for (Object ref : (JSONArray) JSON.toJSON(v)) {
                    c.addNew().set("fbasedataid", refId(((MulBasedataProp) p).getBaseEntityId(), ref));
                }
            } else if (p instanceof BasedataProp) {
                o.set(key, refId(((BasedataProp) p).getBaseEntityId(), v));
            } else {
                o.set(key, v);
            }
        }
    }

    /** The id of a reference given as an id, {"id": ...} or {"number": ...}. */
    private static Object refId(String entity, Object ref) {
        if (ref instanceof Map) {
            JSONObject r = (JSONObject) JSON.toJSON(ref);
            if (r.containsKey("id")) {
                return Values.normalizeId(r.get("id"));
            }
            // An import row names the matching field in "importprop", e.g. {"importprop": "number", "number": "M1"}.
            String field = r.containsKey("importprop") ? r.getString("importprop") : r.keySet().iterator().next();
            List<Object> ids = Query.ids(entity, new QFilter[] {new QFilter(field, "=", r.get(field))}, null, 2);
            if (ids.size() != 1) {
                throw new IllegalArgumentException((ids.isEmpty() ? "No " : "More than one ") + entity + " record with " + field + " = " + r.get(field));
            }
            return ids.get(0);
        }
        return ref == null ? null : Values.normalizeId(ref);
    }
}
