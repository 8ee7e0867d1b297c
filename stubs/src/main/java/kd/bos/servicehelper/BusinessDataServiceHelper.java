// Stand-in for the platform's kd.bos.servicehelper.BusinessDataServiceHelper: loads whole entity objects (with entries) from the H2 tables.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Meta;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

public class BusinessDataServiceHelper {
    private static MainEntityType typeOf(Object type) {
        if (type instanceof MainEntityType) {
            return (MainEntityType) type;
        }
        if (type instanceof DynamicObjectType) {
            return Meta.type(((DynamicObjectType) type).getName());
        }
        return Meta.type(String.valueOf(type));
    }

    /** Objects with these primary keys (missing ones left out), by type or entity id. */
    public static kd.bos.dataentity.entity.DynamicObject[] load(Object[] pks, Object type) {
        if (pks == null) {
            return new DynamicObject[0];
        }
        return Store.load(typeOf(type), Arrays.asList(pks)).toArray(new DynamicObject[0]);
    }

    public static kd.bos.dataentity.entity.DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return load(entity, selectFields, filters, null);
    }

    /**
     * selectFields is ignored here: whole objects with all their fields and entries are loaded,
     * not only the listed fields.
     */
    public static kd.bos.dataentity.entity.DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<Object> ids = Query.ids(entity, filters, orderBy, -1);
        return Store.load(Meta.type(entity), ids).toArray(new DynamicObject[0]);
    }

    /** (Object[] pks, entity id or type) or (entity id, QFilter[]). */
    public static java.util.Map<Object, kd.bos.dataentity.entity.DynamicObject> loadFromCache(Object p0, Object p1) {
        // Both platform forms share this one method and are told apart at run time; no cache is
        // kept here.
        if (p0 instanceof String && (p1 == null || p1 instanceof QFilter[])) {
            return loadFromCache((String) p0, null, (QFilter[]) p1);
        }
        return toMap(load((Object[]) p0, p1));
    }

    public static java.util.Map<Object, kd.bos.dataentity.entity.DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        return toMap(load(entity, selectFields, filters));
    }

    private static Map<Object, DynamicObject> toMap(DynamicObject[] objs) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : objs) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    public static kd.bos.dataentity.entity.DynamicObject loadSingle(Object pk, String entity) {
        if (pk == null) {
            return null;
        }
        DynamicObject[] objs = load(new Object[] {pk}, entity);
        if (objs.length == 0) {
            throw new kd.bos.exception.KDBizException("The record " + pk + " of " + entity + " does not exist or was deleted");
        }
        return objs[0];
    }

    /** (pk, entity id, select fields) or (entity id, select fields, QFilter[]). */
    public static kd.bos.dataentity.entity.DynamicObject loadSingle(Object p0, String p1, Object p2) {
        // The forms are told apart at run time. A QFilter[] third argument means entity, fields
        // and filters. So does a null third argument when the first names a known entity and the
        // second does not. Otherwise the pk form runs and the field list is dropped.
        if (p2 instanceof QFilter[] || (p2 == null && p0 instanceof String && Meta.exists((String) p0) && !Meta.exists(p1))) {
            List<Object> ids = Query.ids((String) p0, (QFilter[]) p2, null, 1);
            if (ids.isEmpty()) {
                return null;
            }
            List<DynamicObject> l = Store.load(Meta.type((String) p0), ids);
            return l.isEmpty() ? null : l.get(0);
        }
        return loadSingle(p0, p1);
    }

    public static kd.bos.dataentity.entity.DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static kd.bos.dataentity.entity.DynamicObject loadSingleFromCache(Object p0, String p1, Object p2) {
        return loadSingle(p0, p1, p2);
    }

    public static kd.bos.dataentity.entity.DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Meta.type(entity));
    }

    public static kd.bos.dataentity.entity.DynamicObject loadSingle(Object pk, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        DynamicObject[] objs = load(new Object[] {pk}, type);
        if (objs.length == 0) {
            throw new kd.bos.exception.KDBizException("The record " + pk + " of " + type.getName() + " does not exist or was deleted");
        }
        return objs[0];
    }
}
