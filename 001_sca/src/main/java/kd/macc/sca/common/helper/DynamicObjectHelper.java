/*
 * Performs small conversions of DynamicObject data. It collects one field from each row of a
 * collection into a list or set, turns id/name rows into combo items, and serializes a
 * DynamicObject to JSON and back. Both JSON methods set up the serializer the same way: full
 * locale values, complex properties included, and not limited to database properties. As a result,
 * a string from toDynamicObjectJson can be read back by fromDynamicString given the matching main
 * entity type.
 */
package kd.macc.sca.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.entity.MainEntityType;
import kd.bos.form.field.ComboItem;

public class DynamicObjectHelper {

	/**
	 * 按行顺序取出集合中指定字段的值
	 * 
	 * @param collec
	 *            源数据集合
	 * @param field
	 *            字段
	 */
	public static List<Object> getFieldList(DynamicObjectCollection collec, String field) {
		// Null values and duplicates are kept, so the list size equals the row count.
		List<Object> list = new ArrayList<>(16);
		for (DynamicObject dy : collec) {
			list.add(dy.get(field));
		}
		return list;
	}

	public static Set<Object> getFieldSet(DynamicObjectCollection collec, String field) {
		// The HashSet drops duplicates and loses row order; all rows whose value is null collapse
		// into a single null element.
		Set<Object> set = new HashSet<>(16);
		for (DynamicObject dy : collec) {
			set.add(dy.get(field));
		}
		return set;
	}
	
	public static DynamicObject fromDynamicString(String value, MainEntityType entityType){
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(entityType);
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        jser.setIsLocaleValueFull(true);
        jser.setSerializeComplexProperty(true);
        binder.setOnlyDbProperty(false);
        // The deserialized result is cast to DynamicObject, so the JSON must describe an object of
        // entityType.
        return (DynamicObject)jser.deserializeFromString(value, null);
	}
	
	public static String toDynamicObjectJson(DynamicObject obj) {
		// The type is taken from the object itself, so unlike fromDynamicString no entity type
		// argument is needed.
		DynamicObjectType type = obj.getDynamicObjectType();

        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(type);
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        jser.setIsLocaleValueFull(true);
        jser.setSerializeComplexProperty(true);
        binder.setOnlyDbProperty(false);
        return jser.serializeToString(obj, null);
	}

	/** The field read as an id (Long), one per row, in order. */
	public static List<Long> getIdList(DynamicObjectCollection collec, String field) {
		List<Long> ids = new ArrayList<>(collec.size());
		for (DynamicObject dy : collec) {
			ids.add(dy.getLong(field));
		}
		return ids;
	}

	/** Distinct ids of the field, in row order. */
	public static Set<Long> getIdSet(DynamicObjectCollection collec, String field) {
		Set<Long> ids = new LinkedHashSet<>();
		for (DynamicObject dy : collec) {
			ids.add(dy.getLong(field));
		}
		return ids;
	}

	/** One combo item per row of "id,name" (caption = name, value = id). */
	public static List<ComboItem> toComboItem(DynamicObjectCollection collec) {
		List<ComboItem> items = new ArrayList<>(collec.size());
		for (DynamicObject dy : collec) {
			// ComboItem takes a string value, so the id is read with getString; the caption is the
			// name wrapped as a LocaleString.
			items.add(new ComboItem(new LocaleString(dy.getString("name")), dy.getString("id")));
		}
		return items;
	}
}
