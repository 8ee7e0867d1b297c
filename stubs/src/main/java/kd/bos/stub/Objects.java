// Stand-in for the platform's object copy and JSON form of DynamicObjects (clone, serializer).
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.Date;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public final class Objects {
    private Objects() {
    }

    /** A deep copy of src as an object of type; with clearPk the copy and its rows get no ids (a new record). */
    public static DynamicObject copy(DynamicObject src, DynamicObjectType type, boolean clearPk) {
        DynamicObject dst = new DynamicObject(type);
        for (IDataEntityProperty ip : type.getProperties()) {
            String name = ip.getName();
            if (!src.containsProperty(name)) {
                continue;
            }
            DynamicProperty p = (DynamicProperty) ip;
            if (p instanceof EntryProp || p instanceof MulBasedataProp) {
                DynamicObjectCollection to = dst.getDynamicObjectCollection(name);
                DynamicObjectType it = p instanceof EntryProp ? ((EntryProp) p).getDynamicCollectionItemPropertyType() : ((MulBasedataProp) p).getItemType();
                for (DynamicObject row : src.getDynamicObjectCollection(name)) {
                    DynamicObject c = copy(row, it, clearPk);
                    c.setParent(dst);
                    to.add(c);
                }
            } else if (p instanceof BasedataProp) {
                dst.set(name, src.get(name + "_id"));
            } else if (p.isPrimaryKey() && clearPk) {
                dst.set(name, 0L);
            } else {
                dst.set(name, src.get(name));
            }
        }
        return dst;
    }

    public static JSONObject toJson(DynamicObject o) {
        JSONObject js = new JSONObject(true);
        DynamicObjectType t = o.getDynamicObjectType();
        if (t == null) {
            throw new IllegalArgumentException("Object has no type");
        }
        js.put("_type", t.getName());
        for (IDataEntityProperty ip : t.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            String name = p.getName();
            if (p instanceof EntryProp || p instanceof MulBasedataProp) {
                JSONArray a = new JSONArray();
                for (DynamicObject row : o.getDynamicObjectCollection(name)) {
                    a.add(toJson(row));
                }
                js.put(name, a);
            } else if (p instanceof BasedataProp) {
                js.put(name, o.get(name + "_id"));
            } else {
                Object v = o.get(name);
                if (v instanceof Date) {
                    JSONObject d = new JSONObject();
                    d.put("$date", ((Date) v).getTime());
                    v = d;
                } else if (v instanceof BigDecimal) {
                    v = ((BigDecimal) v).toPlainString();
                } else if (v instanceof LocaleString) {
                    v = v.toString();
                }
                js.put(name, v);
            }
        }
        return js;
    }

    public static DynamicObject fromJson(JSONObject js, DynamicObjectType t) {
        DynamicObject o = new DynamicObject(t);
        for (IDataEntityProperty ip : t.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            String name = p.getName();
            if (!js.containsKey(name)) {
                continue;
            }
            Object v = js.get(name);
            if (p instanceof EntryProp || p instanceof MulBasedataProp) {
                DynamicObjectType it = p instanceof EntryProp ? ((EntryProp) p).getDynamicCollectionItemPropertyType() : ((MulBasedataProp) p).getItemType();
                DynamicObjectCollection c = o.getDynamicObjectCollection(name);
                JSONArray a = (JSONArray) v;
                for (int i = 0; i < a.size(); i++) {
                    c.add(fromJson(a.getJSONObject(i), it));
                }
            } else if (v instanceof JSONObject && ((JSONObject) v).containsKey("$date")) {
                o.set(name, new Date(((JSONObject) v).getLongValue("$date")));
            } else {
                o.set(name, v);
            }
        }
        return o;
    }
}
