// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.helper.DynamicObjectHelper (field lists and JSON of data objects).
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.entity.MainEntityType;
import kd.bos.form.field.ComboItem;

public class DynamicObjectHelper {

    /** Values of the field, one per row, in order. */
    public static List<Object> getFieldList(DynamicObjectCollection rows, String field) {
        List<Object> values = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            values.add(row.get(field));
        }
        return values;
    }

    /** Distinct values of the field. */
    public static Set<Object> getFieldSet(DynamicObjectCollection rows, String field) {
        Set<Object> values = new HashSet<>();
        for (DynamicObject row : rows) {
            values.add(row.get(field));
        }
        return values;
    }

    /** Reads back a data object of the entity from the JSON written by toDynamicObjectJson. */
    public static DynamicObject fromDynamicString(String json, MainEntityType type) {
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(type);
        binder.setOnlyDbProperty(false);
        DcJsonSerializer serializer = new DcJsonSerializer(binder);
        serializer.setIsLocaleValueFull(true);
        serializer.setSerializeComplexProperty(true);
        return (DynamicObject) serializer.deserializeFromString(json, null);
    }

    /** The data object, entries and references included, as JSON. */
    public static String toDynamicObjectJson(DynamicObject obj) {
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(obj.getDynamicObjectType());
        binder.setOnlyDbProperty(false);
        DcJsonSerializer serializer = new DcJsonSerializer(binder);
        serializer.setIsLocaleValueFull(true);
        serializer.setSerializeComplexProperty(true);
        return serializer.serializeToString(obj, null);
    }

    /** The field read as an id (Long), one per row, in order. */
    public static List<Long> getIdList(DynamicObjectCollection rows, String field) {
        List<Long> ids = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            ids.add(row.getLong(field));
        }
        return ids;
    }

    /** Distinct ids of the field. */
    public static Set<Long> getIdSet(DynamicObjectCollection rows, String field) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            ids.add(row.getLong(field));
        }
        return ids;
    }

    /** One combo item per row of "id,name" (caption = name, value = id). */
    public static List<ComboItem> toComboItem(DynamicObjectCollection rows) {
        List<ComboItem> items = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            items.add(new ComboItem(new LocaleString(row.getString("name")), row.getString("id")));
        }
        return items;
    }
}
